package com.evlador.parser.networks.ipoker;

import com.evlador.parser.model.TableSize;
import com.evlador.parser.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the table sizes for iPoker from a text file.
 */
public class IPokerTableSizeHelper {

    private static final Map<String, TableSize> TABLE_SIZE_MAP = loadIPokerRoomMap();

    /**
     * Looks up the table size for a room name as listed in the resource files.
     *
     * @param tableName the room name as listed in the resource files.
     * @return the table size (6-max, 9-max etc.) or null if not found.
     */
    public static TableSize getTableSize(String tableName) {
        return TABLE_SIZE_MAP.get(tableName);
    }

    private static Map<String, TableSize> loadIPokerRoomMap() {
        Map<String, TableSize> map = getTableSizeMap("com/evlador/parser/networks/ipoker/ipoker_tables.txt");
        Map<String, TableSize> mapEs = getTableSizeMap("com/evlador/parser/networks/ipoker/ipoker_es_tables.txt");
        map.putAll(mapEs);
        return map;
    }

    private static Map<String, TableSize> getTableSizeMap(String filename) {
        try {
            List<String> strings = FileUtils.readLinesFromResourceFile(filename);
            Map<String, TableSize> map = new HashMap<>();
            for (String string : strings) {
                String[] split = string.split("\\|");
                String roomname = split[0];
                TableSize tableSize = TableSize.valueOf(Integer.parseInt(split[1]));
                map.put(roomname, tableSize);
            }
            return map;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

}
