package app.crop;

import obbemex.backend.BackendContext;

public class CropSettings
{
    public final BackendContext context;
    public String crop = "";

    public CropSettings(BackendContext context)
    {
        this.context = context;
    }

    /**
     * Also stored as the container's crop setting.
     */
    public void setCrop(String name)
    {
        crop = name;
        context.put("crop", name);
    }
}
