/*
 * Holds the string constants sent to the Umeng analytics service as event IDs, plus one property
 * key and its values. UMengManager.sendMainItemEventData pairs them with the Select_Main_Item
 * event.
 */
package com.obtazo.swiftlink.mirror.tv.analytics;

public class UMengKeys {
    public static final String EVENT_ID_PLAY_ALBUM = "Play_Album";
    public static final String EVENT_ID_SELECT_MAIN_ITEM = "Select_Main_Item";
    public static final String EVENT_ID_CHECK_FOR_UPDATE = "Check_for_Update";
    public static final String EVENT_ID_UPGRADE_CANCEL = "Upgrade_Cancel";
    public static final String EVENT_ID_UPGRADE_INSTALL = "Upgrade_Install";

    /**
     * This key and the four VALUE_MAIN_ITEM_* strings below form the single map entry sent with
     * Select_Main_Item.
     */
    public static final String PROPERTY_MAIN_ITEM_TYPE = "Main_Item_Type";
    public static final String VALUE_MAIN_ITEM_MIRROR = "Main_Item_Mirror";
    public static final String VALUE_MAIN_ITEM_ALBUM = "Main_Item_Album";
    public static final String VALUE_MAIN_ITEM_ABOUT = "Main_Item_About";
    public static final String VALUE_MAIN_ITEM_HELP = "Main_Item_Help";
}
