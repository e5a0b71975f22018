package expo.modules.playbilling;

public final class R {
  private R() {}
}
