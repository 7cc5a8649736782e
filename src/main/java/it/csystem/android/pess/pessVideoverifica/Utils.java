package it.csystem.android.pess.pessVideoverifica;

/**
 * Misc utils
 */
public class Utils
{
    /**
     * The identifier for an invalid camera.
     */
    public static final int INVALID_CAMERA_ID = -1;

    /**
     * The identifier for an invalid zone.
     */
    public static final int INVALID_ZONE_ID = -1;

    /**
     * Returns whether the specified ID is valid for a camera. A camera ID is valid iff it is strictly higher than 0,
     * or iff it is equal to Utils.INVALID_CAMERA_ID.
     * @param nCameraId The camera ID which is to be checked.
     * @return Whether the ID is valid for a camera.
     */
    public static boolean isValidCameraId(int nCameraId)
    {
        // Accepts every positive ID and also INVALID_CAMERA_ID (-1); zero and every other negative
        // value are rejected.
        if (nCameraId > 0)
        {
            return true;
        }
        else
        {
            // Reached for zero and negatives, so only -1 passes here.
            return nCameraId == INVALID_CAMERA_ID;
        }
    }
}
