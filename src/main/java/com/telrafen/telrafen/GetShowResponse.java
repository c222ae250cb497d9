/*
 * Holds a show response's success flag, message and organizations, each with shows whose songs
 * carry names and download URLs.
 */
package com.telrafen.telrafen;

import java.util.ArrayList;

class GetShowResponse
{
    boolean success;

    String message;

    ArrayList<Organization> result;

    static class Organization
    {
        ArrayList<Show> organizationShows;
    }

    static class Show
    {
        ArrayList<Song> songs;

        String showName;
    }

    static class Song
    {
        String songUrl;

        String songName;
    }
}
