package app.dispatch;

/** Result sink that binarizes the inverted image. */
public final class InvertedSink extends ResultSink {

  public InvertedSink(z6.g_2 next) {
    super(next);
  }

  @Override
  public z6.b_2 createReader(z6.j_2 image) {
    // Same as the base reader, except the image is first wrapped in z6.f_2.
    return new z6.b_2(new g7.e_2(new z6.f_2(image)));
  }
}
