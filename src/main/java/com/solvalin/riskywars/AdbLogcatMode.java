/*
 * Chooses how AdbLogcatUploader behaves; None switches its capture and upload off.
 */
package com.solvalin.riskywars;

enum AdbLogcatMode {
    None, // Production
    DeleteFileAfterUpload, // Overwrite everytime
    KeepFileForDebuggingPurposeDeveloperMode
}
