package obbemex.backend;

/**
 * The device's location, as text; set as BackendContext.gps where a device has one.
 */
public abstract class GPS
{
    public abstract String getLatitude();

    public abstract String getLongitude();
}
