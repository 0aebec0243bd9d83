package app.crop;

import obbemex.backend.BackendContext;

/**
 * The crop data of a container, read through its data sources.
 */
public class CropDatabase
{
    public final BackendContext context;

    public CropDatabase(BackendContext context)
    {
        this.context = context;
    }
}
