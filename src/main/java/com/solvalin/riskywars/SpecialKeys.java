/*
 * Enum constants for the volume up and volume down keys.
 */
package com.solvalin.riskywars;

enum SpecialKeys {
    VolumeUp,
    VolumeDown;
}
