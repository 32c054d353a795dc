/*
 * Exposes resource type attributes by passing through AppSettings fields whose names differ from
 * the getters, for example the manufacturer name from title and NFC support from the allowSync
 * flag.
 */
package fi.oblenex.service;

import database.AppSettings;

/**
 * The class encapsulates information about resource types.
 */
public class OblenexResourceType {

    /**
     * Every getter reads this object directly and keeps no state of its own.
     */
    private AppSettings info;

    protected OblenexResourceType(AppSettings i){
        this.info = i;
    }

    public String getResourceDescription(){
        return info.getPrimaryKey();
    }

    public String getResourceFriendlyName(){
        return info.getSecondaryKey();
    }


    public boolean getResourceHasAnyUserMode(){
        return info.isDebug();
    }

    public boolean getResourceHasBLE(){
        return info.isShowHints();
    }

    public boolean getResourceHasNFC(){
        return info.isAllowSync();
    }

    public boolean getResourceHasPinEnabled(){
        return info.isNotify();
    }

    public boolean getResourceHasSoftToken(){
        return info.isDarkMode();
    }

    public String getResourceImageURL(){
        return info.getDescription();
    }

    public String getResourceManufacturerName(){
        return info.getTitle();
    }

    public String getResourceModelName(){
        return info.getSubtitle();
    }

    public boolean isResourceBatteryPowered(){
        return info.isLocked();
    }
    public boolean isResourceWifiEnabled(){
        return info.isVerbose();
    }
}
