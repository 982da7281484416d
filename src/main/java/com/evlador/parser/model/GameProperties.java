/*
 * Stores optional per-game settings under a fixed set of keys with untyped values, so callers must
 * cast what get returns; get yields null for any key never put.
 */
package com.evlador.parser.model;

import java.util.HashMap;
import java.util.Map;

public class GameProperties {
    public enum Key {
        FAST_FOLD, SIT_N_GO, MATRIX, HOME_GAME, RUN_IT_TWICE, ADDED_TO_POT, TOURNAMENT_HERO_POSITION,
        TOURNAMENT_HERO_AMOUNT_WON, TOURNAMENT_BUY_IN
    }

    private final Map<Key, Object> map;

    public GameProperties() {
        map = new HashMap<Key, Object>();
    }

    public void put(final Key key, final Object value) {
        map.put(key, value);
    }

    /**
     * Entries from the other instance overwrite any stored under the same key.
     */
    public void putAll(final GameProperties properties) {
        map.putAll(properties.map);
    }

    public Object get(final Key key) {
        return map.get(key);
    }
}
