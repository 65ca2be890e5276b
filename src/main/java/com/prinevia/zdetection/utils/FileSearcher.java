/*
 * Collects matching files by walking the directory tree depth first from root. The patterns are
 * compiled once, in the constructor, and each must match a file's whole name.
 */
package com.prinevia.zdetection.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds files under a directory, subdirectories included, whose names match one of the patterns
 * (a '*' stands for any characters).
 */
public class FileSearcher {
    private final File root;
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public FileSearcher(File root, String[] patterns) {
        this.root = root;
        for (String p : patterns) {
            // Quoting makes every character literal, then each '*' closes and reopens the quote
            // around ".*", so "*.apk" becomes \Q\E.*\Q.apk\E.
            this.patterns.add(Pattern.compile(Pattern.quote(p).replace("*", "\\E.*\\Q")));
        }
    }

    public List<File> search() {
        List<File> found = new ArrayList<File>();
        search(root, found);
        return found;
    }

    private void search(File dir, List<File> found) {
        // A null root, a non-directory or an unreadable directory gives a null listing and is
        // skipped instead of failing the search.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                search(f, found);
            } else {
                for (Pattern p : patterns) {
                    if (p.matcher(f.getName()).matches()) {
                        found.add(f);
                        break;
                    }
                }
            }
        }
    }
}
