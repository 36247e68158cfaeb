/*
 * Holds the 16-bit control-session message IDs, grouped by feature, and turns an ID into a
 * readable name for logs. The constants are compile-time values that other code puts in message
 * headers or compares against. nameOf is a pure lookup with no shared state. Any ID it has no
 * branch for prints in hex, so unknown or unlisted IDs still show up in logs.
 */
package io.github.lantevik.carptocar.iap2

/**
 * Control-session message IDs used by the iAP2-over-USB bring-up.
 */
object Iap2MessageIds {
    // Negotiation
    const val START_IDENTIFICATION = 0x1D00
    const val IDENTIFICATION_INFORMATION = 0x1D01

    // MFi authentication.
    const val MFI_REQUEST_CERTIFICATE = 0xAA00
    /**
     * None of the MFi IDs has a branch in nameOf, so each prints in hex form, for example 0xAA00
     * prints as "0xAA00".
     */
    const val MFI_CERTIFICATE = 0xAA01
    const val MFI_REQUEST_CHALLENGE = 0xAA02
    const val MFI_RESPONSE = 0xAA03
    const val MFI_AUTHENTICATION_FAILED = 0xAA04
    const val MFI_AUTHENTICATION_SUCCEEDED = 0xAA05

    // Communications updates.
    const val START_COMMUNICATIONS_UPDATES = 0x4157
    const val START_CALL_STATE_UPDATES = 0x4154

    // Device updates.
    const val DEVICE_INFORMATION_UPDATE = 0x4E09
    /**
     * Of this group, nameOf names only WirelessCarPlayUpdate and DeviceTransportIdentifier; the
     * other four print in hex.
     */
    const val DEVICE_LANGUAGE_UPDATE = 0x4E0A
    const val DEVICE_TIME_UPDATE = 0x4E0B
    const val DEVICE_UUID_UPDATE = 0x4E0C
    const val WIRELESS_CARPLAY_UPDATE = 0x4E0D
    const val DEVICE_TRANSPORT_IDENTIFIER = 0x4E0E

    // Media and power.
    const val START_NOW_PLAYING_UPDATES = 0x5000
    const val NOW_PLAYING_UPDATE = 0x5001
    const val START_POWER_UPDATES = 0xAE00

    // Navigation.
    const val START_ROUTE_GUIDANCE_UPDATES = 0x5200

    // HID.
    const val START_HID = 0x6800
    const val DEVICE_HID_REPORT = 0x6801
    const val ACCESSORY_HID_REPORT = 0x6802
    const val STOP_HID = 0x6803

    // Accessory identification.
    const val IDENTIFICATION_ACCEPTED = 0x1D02
    const val IDENTIFICATION_REJECTED = 0x1D03

    // CarPlay.
    const val CARPLAY_AVAILABILITY = 0x4300
    const val CARPLAY_START_SESSION = 0x4301

    // External accessory sessions.
    const val EA_SESSION_STATUS = 0xEA03
    const val EA_OPEN_SESSION = 0xEA00
    const val EA_CLOSE_SESSION = 0xEA01

    // Wireless CarPlay bring-up.
    const val REQUEST_ACCESSORY_WIFI_CONFIGURATION = 0x5702
    const val ACCESSORY_WIFI_CONFIGURATION = 0x5703

    /**
     * A `when` over distinct constants, so each listed ID maps to exactly one name, for example
     * 0x1D02 gives "IdentificationAccepted". Anything else goes to the hex fallback, where %04X
     * pads to at least four upper-case digits, so 0x12 gives "0x0012".
     */
    fun nameOf(messageId: Int): String = when (messageId) {
        START_IDENTIFICATION -> "StartIdentification"
        IDENTIFICATION_INFORMATION -> "IdentificationInformation"
        IDENTIFICATION_ACCEPTED -> "IdentificationAccepted"
        IDENTIFICATION_REJECTED -> "IdentificationRejected"
        WIRELESS_CARPLAY_UPDATE -> "WirelessCarPlayUpdate"
        DEVICE_TRANSPORT_IDENTIFIER -> "DeviceTransportIdentifier"
        START_NOW_PLAYING_UPDATES -> "StartNowPlayingUpdates"
        NOW_PLAYING_UPDATE -> "NowPlayingUpdate"
        START_POWER_UPDATES -> "StartPowerUpdates"
        START_ROUTE_GUIDANCE_UPDATES -> "StartRouteGuidanceUpdates"
        START_HID -> "StartHID"
        DEVICE_HID_REPORT -> "DeviceHIDReport"
        ACCESSORY_HID_REPORT -> "AccessoryHIDReport"
        STOP_HID -> "StopHID"
        CARPLAY_AVAILABILITY -> "CarPlayAvailability"
        CARPLAY_START_SESSION -> "CarPlayStartSession"
        EA_SESSION_STATUS -> "EASessionStatus"
        // Log names differ from the constant names here: EA_OPEN_SESSION logs as StartEASession
        // and EA_CLOSE_SESSION as StopEASession.
        EA_OPEN_SESSION -> "StartEASession"
        EA_CLOSE_SESSION -> "StopEASession"
        START_COMMUNICATIONS_UPDATES -> "StartCommunicationsUpdates"
        START_CALL_STATE_UPDATES -> "StartCallStateUpdates"
        REQUEST_ACCESSORY_WIFI_CONFIGURATION -> "RequestAccessoryWiFiConfiguration"
        ACCESSORY_WIFI_CONFIGURATION -> "AccessoryWiFiConfiguration"
        else -> String.format("0x%04X", messageId)
    }
}
