/*
 * Sync object whose request path is null; only the base body is built.
 */
package com.prilaria.android.mcc.model.sync;

public class NewUpdatesSyncDTO extends MCCSyncDTO
{
    public NewUpdatesSyncDTO()
    {
    }

    @Override
    public String getSyncRequestMethod()
    {
        return null;
    }

}
