package com.valronia

import com.sydafen.torrentmanager.TorrentEngine
import kotlinx.coroutines.flow.first

/** Suspends until the engine reports that it is running. */
internal suspend fun awaitEngineRunning(engine: TorrentEngine): Boolean =
    engine.isRunning.first { running -> running }
