package br.com.renretra.yonbike;

/**
 * Constant holder only; the nested class mirrors Android's Manifest.permission naming.
 */
public final class Manifest {

  public static final class permission {

    /**
     * Permission required to receive GCM messages
     */
    public static final String C2D_MESSAGE = "br.com.renretra.yonbike.permission.C2D_MESSAGE";
  }
}
