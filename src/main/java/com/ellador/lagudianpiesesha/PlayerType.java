/*
 * An enum with a single value, so STREAM is the only type it holds.
 */
package com.ellador.lagudianpiesesha;

/**
 * How the audio player gets its tracks; this app only streams or plays them as they are.
 */
enum PlayerType {
    STREAM
}
