/*
 * Callbacks for a player's track lists: parallel names and ids, plus the selected entry.
 */
package ru.dienet.wolfy.tv.appcore.video.callbacks

fun interface AudioTrackInfoCallback {
    fun onAudioTracksChanged(names: List<String?>?, ids: List<Int?>?, selected: Int)
}

fun interface SubtitleTrackCallback {
    fun onSubtitleTracksChanged(names: List<String?>?, ids: List<Int?>?, selected: Int)
}
