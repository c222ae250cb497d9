package com.telrafen.telrafen;

/**
 * One row of the downloads list: the song's name and 1 when its file is already on disk, else 0.
 */
public class DownloadSongsModel {
    private final String name;
    private final int value;

    DownloadSongsModel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
