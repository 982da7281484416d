/*
 * Lists the supported poker variants, each with a stable numeric id, a resource key for its
 * localised name, and the family that selects its hand evaluator. Ids map back to constants
 * through a linear search. The hi/lo flag is derived from the resource key text rather than
 * stored.
 */
package com.evlador.parser.model;

import com.evlador.parser.resources.ParserResources;

public enum GameType {
    LIMIT_TEXAS_HOLDEM(1, "gametype.limitholdem", GameParentType.HOLDEM),
    POT_LIMIT_HOLDEM(2, "gametype.potlimitholdem", GameParentType.HOLDEM),
    NO_LIMIT_TEXAS_HOLDEM(3, "gametype.nolimitholdem", GameParentType.HOLDEM),
    CAP_NO_LIMIT_HOLDEM(4, "gametype.capnolimitholdem", GameParentType.HOLDEM),
    POT_LIMIT_OMAHA(5, "gametype.potlimitomaha", GameParentType.OMAHA),
    NO_LIMIT_OMAHA(6, "gametype.nolimitomaha", GameParentType.OMAHA),
    CAP_POT_LIMIT_OMAHA(7, "gametype.cappotlimitomaha", GameParentType.OMAHA),
    LIMIT_OMAHA(8, "gametype.limitomaha", GameParentType.OMAHA),
    HI_LO_LIMIT_OMAHA(9, "gametype.hi-lo-limitomaha", GameParentType.OMAHA),
    POT_LIMIT_OMAHA_5(10, "gametype.five-limitomaha", GameParentType.OMAHA),
    POT_LIMIT_OMAHA_6(11, "gametype.six-limitomaha", GameParentType.OMAHA),
    POT_LIMIT_OMAHA_COURCHEVEL(12, "gametype.courchevel-limitomaha", GameParentType.OMAHA),
    HI_LO_POT_LIMIT_OMAHA_5(13, "gametype.hi-lo-five-limitomaha", GameParentType.OMAHA),
    HI_LO_POT_LIMIT_OMAHA_6(14, "gametype.hi-lo-six-limitomaha", GameParentType.OMAHA),
    HI_LO_POT_LIMIT_OMAHA_COURCHEVEL(15, "gametype.hi-lo-courchevel-limitomaha", GameParentType.OMAHA),
    HI_LO_NO_LIMIT_OMAHA(16, "gametype.hi-lo-nolimitomaha", GameParentType.OMAHA),
    NO_LIMIT_OMAHA_5(17, "gametype.five-nolimitomaha", GameParentType.OMAHA);

    private final int id;
    private final String resourceKey;
    private final GameParentType parentType;

    GameType(final int id, final String resourceKey, final GameParentType parentType) {
        this.id = id;
        this.resourceKey = resourceKey;
        this.parentType = parentType;

    }

    public GameParentType getParentType() {
        return this.parentType;
    }

    /**
     * True only when the key contains "hi-lo": "gametype.hi-lo-limitomaha" gives true and
     * "gametype.five-limitomaha" gives false, so renaming a key changes this result.
     */
    public boolean isHiLo() {
        return resourceKey.contains("hi-lo");
    }

    public int getId() {
        return id;
    }

    /**
     * Display text is looked up in ParserResources by resource key, not taken from the constant
     * name.
     */
    @Override
    public String toString() {
        return ParserResources.getString(resourceKey);
    }

    /**
     * Scans the constants in declaration order and throws IllegalArgumentException for any id not
     * declared, such as 0 or 18.
     */
    public static GameType findById(final int id) {
        for (final GameType gameType : values()) {
            if (gameType.id == id) {
                return gameType;
            }
        }
        throw new IllegalArgumentException("Invalid value for id");
    }

    public String getResourceKey() {
        return resourceKey;
    }
}
