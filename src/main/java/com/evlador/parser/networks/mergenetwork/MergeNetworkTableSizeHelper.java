package com.evlador.parser.networks.mergenetwork;

import com.evlador.parser.model.TableSize;
import com.evlador.parser.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the table sizes for Merge Network from a text file.
 */
public class MergeNetworkTableSizeHelper {

    private static final Map<String, TableSize> TABLE_SIZE_MAP = loadMergeNetworkRoomMap();

    /**
     * Looks up the table size for a room name as listed in the resource file.
     *
     * @param startOfRoomName the room name as listed in the resource file.
     * @return the table size (6-max, 9-max etc.) or null if not found.
     */
    public static TableSize getTableSize(String startOfRoomName) {
        return TABLE_SIZE_MAP.get(startOfRoomName);
    }

    private static Map<String, TableSize> loadMergeNetworkRoomMap() {
        try {
            String filename = "com/evlador/parser/networks/mergenetwork/MergeNetworkRooms.txt";
            List<String> strings = FileUtils.readLinesFromResourceFile(filename);
            Map<String, TableSize> map = new HashMap<>();
            for (String string : strings) {
                String[] split = string.split("\\|");
                String roomname = split[0];
                TableSize tableSize = TableSize.valueOf(Integer.parseInt(split[2]));
                map.put(roomname, tableSize);
            }
            return map;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

}
