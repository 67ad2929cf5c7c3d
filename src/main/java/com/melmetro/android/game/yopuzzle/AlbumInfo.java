/*
 * Plain data holder for one album; YoPuzzle reads its searcher and passes the whole object to
 * PuzzleGame and AlbumSource when a game starts.
 */
package com.melmetro.android.game.yopuzzle;

/**
 * One album: its id, title (also the cache folder / bucket key), level count, source type
 * (0 bundled, 1 favorites, 2 web, 3 gallery, 4 image search, 5 bottle) and, for type 4, the searcher.
 */
public class AlbumInfo {
    public String id;
    public String title;
    public int levelCount;
    public int sourceType;
    public PuzzleBase searcher;

    /**
     * Leaves every field at its Java default: null strings and searcher, zero levels, and
     * sourceType 0.
     */
    public AlbumInfo() {
    }

    public AlbumInfo(String id, String title, int levelCount, int sourceType, PuzzleBase searcher) {
        this.id = id;
        this.title = title;
        this.levelCount = levelCount;
        this.sourceType = sourceType;
        this.searcher = searcher;
    }
}
