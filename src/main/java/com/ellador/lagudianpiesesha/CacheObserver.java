package com.ellador.lagudianpiesesha;

/**
 * An observer of the audio cache. The screen only keeps a field of this type and clears it when
 * the cache service goes away; nothing implements it yet.
 */
interface CacheObserver {
}
