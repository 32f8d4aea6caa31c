package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

// SKELETON
final class AudioItem {
    String title, path;
}
