package com.github.branotia.barcodescanner.camera.open;

/**
 * Indicates which camera to be requested
 *
 */
public enum CameraFacing {
  /**
   * BACK asks for the rear camera, FRONT for the one facing the user.
   */
  BACK, FRONT
}
