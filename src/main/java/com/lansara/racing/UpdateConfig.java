/*
 * Fixed settings: the update address, empty when DEVELOPER_SHOP is true, and the online and
 * sign-in origins.
 */
package com.lansara.racing;

final class UpdateConfig {
    static final boolean DEVELOPER_SHOP = false;
    static final String URL = DEVELOPER_SHOP ? "" :
        "https://racing-studio.example/games/neon-drift/testing/update/latest.json";
    static final String ONLINE_URL = "https://racing-studio.example";
    static final String AUTH_URL = "https://racing-studio.example";
}
