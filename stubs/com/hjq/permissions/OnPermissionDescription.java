// Stand-in for XXPermissions' OnPermissionDescription (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions;

/** How a request explains itself to the user; the stand-in shows no explanation of its own. */
public interface OnPermissionDescription {
}
