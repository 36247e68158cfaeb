package io.github.lantevik.carptocar.airplay

import io.github.lantevik.carptocar.audio.AudioProfile

/**
 * Orders [AudioProfile]s by the priority that [priority] gives their audio type, lowest first.
 */
class AudioPriorityComparator(private val priority: (String) -> Int) : Comparator<AudioProfile> {
    /**
     * Lower values sort first; types given the same priority compare as equal.
     */
    override fun compare(a: AudioProfile, b: AudioProfile): Int =
        compareValues(priority(a.audioType), priority(b.audioType))
}
