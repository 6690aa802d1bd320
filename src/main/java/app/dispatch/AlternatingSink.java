package app.dispatch;

/**
 * Result sink that alternates between the plain and the inverted image on each call.
 */
public final class AlternatingSink extends ResultSink {

  /**
   * Starts false, so the first call uses the plain image, the second the inverted one, and so on
   * in turn.
   */
  public boolean invertNext;

  public AlternatingSink(z6.g_2 next) {
    super(next);
  }

  @Override
  public z6.b_2 createReader(z6.j_2 image) {
    if (this.invertNext) {

      this.invertNext = false;
      return new z6.b_2(new g7.e_2(new z6.f_2(image)));

    } else {

      this.invertNext = true;
      return new z6.b_2(new g7.e_2(image));
    }
  }
}
