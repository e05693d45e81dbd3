package io.gartera.edtade;

/**
 * Holds one permission name constant, qualified by the app's package.
 */
public final class Manifest { 
  public static final class permission { 
    public static final String C2D_MESSAGE="io.gartera.edtade.permission.C2D_MESSAGE";
  } 
}
