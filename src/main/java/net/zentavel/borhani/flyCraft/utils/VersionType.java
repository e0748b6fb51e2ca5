package net.zentavel.borhani.flyCraft.utils;

public enum VersionType {
    RELEASE,  // Stable release versions (no tag)
    BETA,     // Beta versions (contains "beta")
    ALPHA;    // Alpha versions (contains "alpha")

    /**
     * Alpha is checked first, so a string containing both words counts as ALPHA. Matching ignores
     * case and accepts substrings anywhere.
     */
    public static VersionType fromVersionString(String version) {
        String lowerVersion = version.toLowerCase();
        if (lowerVersion.contains("alpha")) {
            return ALPHA;
        } else if (lowerVersion.contains("beta")) {
            return BETA;
        }
        return RELEASE;
    }
}
