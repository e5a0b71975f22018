package expo.modules.gopro;

public final class R {
  private R() {}
}
