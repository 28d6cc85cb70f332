package com.lormelin.item;

/**
 * Tariff offered at registration: the id is sent to the server, the name is shown.
 */
public class TarifType {

    private final String mId;
    private final String mName;

    public TarifType(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mName;
    }
}
