package app.dispatch;

/** Forwards each result point to the delegate sink, if one is set. */
public final class ForwardingSink implements z6.p_2 {

  /**
   * May be null or replaced at any time. Points that arrive while it is null are dropped.
   */
  public ResultSink delegate;

  @Override
  public final void a(z6.o_2 result) {
    ResultSink r = this.delegate;
    if (r != null) {
      r.a(result);
    }
  }
}
