package com.prinevia.dangerzone;

/**
 * The filter mode sent with DangerZone queries ("mode=" parameter), as kept in the
 * "dangerzone_pref" settings (default "paranoid").
 */
class DangerZoneFilterMode {
    private final String mode;

    private DangerZoneFilterMode(String mode) {
        this.mode = mode;
    }

    static DangerZoneFilterMode fromString(String mode) {
        return new DangerZoneFilterMode(mode);
    }

    @Override
    public String toString() {
        return mode;
    }
}
