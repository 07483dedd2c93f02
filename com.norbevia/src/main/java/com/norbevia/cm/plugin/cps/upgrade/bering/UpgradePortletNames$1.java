/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

class UpgradePortletNames$1 {
}
