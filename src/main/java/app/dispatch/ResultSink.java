package app.dispatch;

import java.util.ArrayList;

/** Collects the result points it receives and binarizes images for decoding. */
public class ResultSink implements z6.p_2 {

  /**
   * Every point passed to a is kept in arrival order; nothing here removes them.
   */
  public final ArrayList<z6.o_2> results = new ArrayList<>();

  public final z6.g_2 next;

  public ResultSink(z6.g_2 next) {
    this.next = next;
  }

  @Override
  public final void a(z6.o_2 result) {
    this.results.add(result);
  }

  /** Wraps the image in a binarized bitmap. */
  public z6.b_2 createReader(z6.j_2 image) {
    return new z6.b_2(new g7.e_2(image));
  }
}
