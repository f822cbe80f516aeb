package com.torsatro.storagepermission;

public final class R
{
    private R()
    {

    }
}
