package com.quanevo.bfg.placeholder.utils;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps an offline copy of a web page under a local www folder, at the page's host and path.
 */
public class WebsiteDownloader {

    // src and href values with no scheme, query or fragment that do not start with "//".
    private static final Pattern RELATIVE_LINK = Pattern.compile("(?:src|href)\\s*=\\s*[\"'](?!//)([^\"'#?:\\s]+)[\"']");

    private static File localFile(URI uri, String wwwDir) {
        return new File(wwwDir, uri.getHost() + uri.getPath());
    }

    /**
     * The file: URI of the page's copy under wwwDir, or null when that copy is not there.
     */
    public static String remoteUrlToLocalUri(String url, String wwwDir) {
        File file = localFile(URI.create(url), wwwDir);
        return file.isFile() ? Uri.fromFile(file).toString() : null;
    }

    /**
     * Saves the page and the files that it names by relative src and href links, so that the
     * copy opens offline.
     */
    public static void download(String url, String wwwDir) throws IOException {
        URI page = URI.create(url);
        Matcher links = RELATIVE_LINK.matcher(new String(save(page, wwwDir), StandardCharsets.UTF_8));
        while (links.find())
            save(page.resolve(links.group(1)), wwwDir);
    }

    private static byte[] save(URI uri, String wwwDir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] body = in.readAllBytes();
            File file = localFile(uri, wwwDir);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
