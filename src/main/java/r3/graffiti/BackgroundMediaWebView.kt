/*
 * A WebView that can keep page media running while its window is hidden. When
 * keepAliveInBackground is set, it tells the base class the window is VISIBLE and records the real
 * visibility. When the flag is cleared, it passes the recorded hidden state on and fires
 * onBackgroundMediaStopped. The companion builds page scripts. One reports through a bridge object
 * whenever any video or audio element, including those in reachable iframe documents, starts or
 * stops playing. The other restarts videos that were playing when fullscreen changed.
 */
package r3.graffiti

import android.content.Context
import android.view.View
import android.webkit.WebView

class BackgroundMediaWebView(context: Context) : WebView(context) {
	/**
	 * Read and written without a lock. Setting the current value again does nothing. Only a
	 * true-to-false change releases suppression and runs the callback.
	 */
	@Volatile
	var keepAliveInBackground: Boolean = false
		set(value) {
			if (field == value) return
			field = value
			if (!value) {
				// Passes the recorded hidden state on only if the base class was last given
				// VISIBLE in its place. For example, a real GONE held back while kept alive
				// reaches super as GONE here.
				if (isWindowVisibilitySuppressed && actualWindowVisibility != View.VISIBLE) {
					isWindowVisibilitySuppressed = false
					super.onWindowVisibilityChanged(actualWindowVisibility)
				}
				// Runs on every true-to-false change, even if no visibility change was ever held
				// back.
				onBackgroundMediaStopped?.invoke()
			}
		}
	var onBackgroundMediaStopped: (() -> Unit)? = null

	/**
	 * The last value the system delivered, whether or not it was passed on. It starts as VISIBLE.
	 */
	private var actualWindowVisibility: Int = View.VISIBLE
	/**
	 * True exactly when super last received VISIBLE instead of actualWindowVisibility.
	 */
	private var isWindowVisibilitySuppressed: Boolean = false

	/**
	 * The real value is stored before anything else, so the flag setter can pass it on later even
	 * if it was held back here.
	 */
	override fun onWindowVisibilityChanged(visibility: Int) {
		actualWindowVisibility = visibility
		// While kept alive, report the window as visible so playback is not paused
		if (keepAliveInBackground && visibility != View.VISIBLE) {
			isWindowVisibilitySuppressed = true
			super.onWindowVisibilityChanged(View.VISIBLE)
		} else {
			isWindowVisibilitySuppressed = false
			super.onWindowVisibilityChanged(visibility)
		}
	}

	companion object {
		/**
		 * bridgeName is placed between single quotes in the script. A window flag makes a second
		 * injection only re-run the existing reportState. Playing is reported at once and only on
		 * change. Stopping is reported only if media is still idle 1500 ms after the first idle
		 * check, and any play event during that time cancels the pending report.
		 */
		fun buildMediaTrackerJs(bridgeName: String): String {
			return """
				(function() {
					if (window.__graffitiMediaTrackerInstalled) {
						if (typeof window.__graffitiReportMediaState === 'function') {
							window.__graffitiReportMediaState();
						}
						return;
					}
					window.__graffitiMediaTrackerInstalled = true;

					const bridgeName = '$bridgeName';
					let lastReported = null;
					let stopTimer = null;

					function hasPlayingMediaInDoc(doc) {
						if (!doc) return false;
						const media = doc.querySelectorAll('video, audio');
						for (let i = 0; i < media.length; i++) {
							const el = media[i];
							if (!el.paused && !el.ended) return true;
						}
						const frames = doc.querySelectorAll('iframe');
						for (let i = 0; i < frames.length; i++) {
							try {
								if (frames[i].contentDocument && hasPlayingMediaInDoc(frames[i].contentDocument)) {
									return true;
								}
							} catch (_) {}
						}
						return false;
					}

					function callBridge(playing) {
						const bridge = window[bridgeName];
						if (bridge && typeof bridge.setMediaPlaying === 'function') {
							bridge.setMediaPlaying(playing);
						}
					}

					function reportState() {
						const playing = hasPlayingMediaInDoc(document);
						if (playing) {
							if (stopTimer !== null) {
								clearTimeout(stopTimer);
								stopTimer = null;
							}
							if (lastReported !== true) {
								lastReported = true;
								callBridge(true);
							}
						} else if (lastReported === true && stopTimer === null) {
							stopTimer = setTimeout(function() {
								stopTimer = null;
								const stillPlaying = hasPlayingMediaInDoc(document);
								if (!stillPlaying) {
									lastReported = false;
									callBridge(false);
								}
							}, 1500);
						}
					}

					function hookFrame(frame) {
						if (!frame || frame.__graffitiFrameHooked) return;
						frame.__graffitiFrameHooked = true;
						frame.addEventListener('load', function() {
							try {
								if (frame.contentDocument) {
									attachToDocument(frame.contentDocument);
								}
							} catch (_) {}
							reportState();
						});
						try {
							if (frame.contentDocument) {
								attachToDocument(frame.contentDocument);
							}
						} catch (_) {}
					}

					function attachToDocument(doc) {
						if (!doc || doc.__graffitiMediaTracked) return;
						doc.__graffitiMediaTracked = true;

						const events = ['play', 'playing', 'pause', 'ended', 'emptied', 'abort'];
						for (let i = 0; i < events.length; i++) {
							doc.addEventListener(events[i], reportState, true);
						}

						const frames = doc.querySelectorAll('iframe');
						for (let i = 0; i < frames.length; i++) {
							hookFrame(frames[i]);
						}

						const target = doc.documentElement || doc;
						if (target && typeof MutationObserver !== 'undefined') {
							const observer = new MutationObserver(function(mutations) {
								let hadRemoved = false;
								for (let i = 0; i < mutations.length; i++) {
									const m = mutations[i];
									if (m.removedNodes && m.removedNodes.length > 0) {
										hadRemoved = true;
									}
									if (m.addedNodes) {
										for (let j = 0; j < m.addedNodes.length; j++) {
											const node = m.addedNodes[j];
											if (node && node.nodeType === 1) {
												if (node.tagName === 'IFRAME') {
													hookFrame(node);
												} else if (node.querySelectorAll) {
													const nested = node.querySelectorAll('iframe');
													for (let k = 0; k < nested.length; k++) {
														hookFrame(nested[k]);
													}
												}
											}
										}
									}
								}
								if (hadRemoved && lastReported === true) {
									reportState();
								}
							});
							observer.observe(target, { childList: true, subtree: true });
						}
					}

					window.__graffitiReportMediaState = reportState;
					attachToDocument(document);
					reportState();
				})();
			""".trimIndent()
		}

		/**
		 * Records which videos are playing at the moment it runs. At 150 ms and again at 400 ms,
		 * it calls play on those that are still attached, paused and not ended. Rejected play
		 * promises are ignored, and the list is dropped after the second attempt.
		 */
		val CAPTURE_AND_RESUME_AFTER_FULLSCREEN_JS = """
			(function() {
				const playingVideos = [];
				function collect(doc) {
					if (!doc) return;
					const vids = doc.querySelectorAll('video');
					for (let i = 0; i < vids.length; i++) {
						if (!vids[i].paused && !vids[i].ended) {
							playingVideos.push(vids[i]);
						}
					}
					const frames = doc.querySelectorAll('iframe');
					for (let i = 0; i < frames.length; i++) {
						try {
							if (frames[i].contentDocument) collect(frames[i].contentDocument);
						} catch (_) {}
					}
				}
				collect(document);
				window.__graffitiResumeVideos = playingVideos;
				function tryResume() {
					const list = window.__graffitiResumeVideos;
					if (!list || !list.length) return;
					for (let i = 0; i < list.length; i++) {
						const v = list[i];
						if (v && v.isConnected && v.paused && !v.ended) {
							v.play().catch(function() {});
						}
					}
				}
				setTimeout(tryResume, 150);
				setTimeout(function() {
					tryResume();
					window.__graffitiResumeVideos = null;
				}, 400);
			})();
		""".trimIndent()
	}
}
