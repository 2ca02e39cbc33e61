/*
 * Empty class; RemovalHandler passes it as the navigation target after removal.
 */
package com.talmelix.cityid.activity;

public class PlaceholderActivity {
}
