// Stand-in for the outside Privonor inventory module, written from its callers in this project (not the real code).
package com.privonor.android.inventory;

import androidx.annotation.NonNull;

import com.privonor.android.backend.Backend;
import com.privonor.android.inventory.entity.response.InventoryResponse;

/**
 * Inventory calls for the project and user token given to init. Each is synchronous and throws
 * IllegalStateException on failure (not initialised, unknown or expired token, item not owned, ...).
 */
public final class XInventory {
    private static int projectId;
    private static String token;

    private XInventory() {
    }

    public static synchronized void init(int projectId, @NonNull String token) {
        XInventory.projectId = projectId;
        XInventory.token = token;
    }

    public static @NonNull InventoryResponse getInventory(int limit, int offset) {
        synchronized (XInventory.class) {
            requireInit();
            return Backend.get().getInventory(projectId, token, limit, offset);
        }
    }

    /** Fails when the item is not owned or fewer than quantity units are. */
    public static void consumeItem(@NonNull String sku, long quantity) {
        synchronized (XInventory.class) {
            requireInit();
            Backend.get().consumeItem(projectId, token, sku, quantity);
        }
    }

    private static void requireInit() {
        if (token == null) {
            throw new IllegalStateException("XInventory is not initialised");
        }
    }
}
