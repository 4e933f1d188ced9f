/*
 * Wraps the platform MediaPlayer so that most calls are checked against a state tracked in this
 * class before they reach the native player. Each guarded override asks a can... predicate about
 * mState. If the call is allowed, it delegates to super and then records the resulting state
 * through setState. Otherwise it returns without delegating, and getters return 0 or false.
 * Wrappers for the completion, error and prepared callbacks update the state from the player's own
 * notifications before passing them on to the caller's listener. State is read and written under
 * the instance monitor, and setState reports each real change to an optional OnStateChangeListener
 * and, when enabled, to the log.
 */
package nz.co.meldavia.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

import nz.co.meldavia.android.util.JSALogUtil;

public class JSAStatefulMediaPlayer extends MediaPlayer {

	/**
	 * Starts at IDLE and after construction is written only through setState, so it reflects the
	 * last operation that succeeded here rather than asking the native player.
	 */
	private State mState;
	/**
	 * Set on each error callback and cleared to null once the caller's error listener returns, so
	 * it stays set only when no listener was installed, or while that listener runs.
	 */
	private State mPriorToErrorState;
	private boolean mLogStateChange;
	private OnStateChangeListener mOnStateChangeListener;

	/**
	 * The initial IDLE is assigned directly rather than through setState, so no change listener is
	 * notified for it.
	 */
	public JSAStatefulMediaPlayer(boolean logStateChange) {
		mState = State.IDLE;
		// install the state-tracking wrappers even when no listener is given
		setOnCompletionListener(null);
		setOnErrorListener(null);
		setOnPreparedListener(null);
		mLogStateChange = logStateChange;
		if (mLogStateChange) {
			logState();
		}
	}

	public JSAStatefulMediaPlayer() {
		this(false);
	}

	//
	// state
	//

	public enum State {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED,
		END,
		ERROR
	}

	public synchronized State getState() {
		return mState;
	}

	/**
	 * Does nothing when the state is unchanged, so repeated calls such as pause while already
	 * PAUSED neither log nor notify. Every caller holds the instance monitor, so the change
	 * listener runs under this player's lock.
	 */
	protected void setState(State state) {
		if (state != mState) {
			mState = state;
			if (mLogStateChange) {
				logState();
			}
			if (mOnStateChangeListener != null) {
				mOnStateChangeListener.onStateChange(state);
			}
		}
	}

	//
	// methods
	//

	@SuppressLint("NewApi")
	@Override
	public synchronized void attachAuxEffect(int effectId) {
		if (canAttachAuxEffect()) {
			super.attachAuxEffect(effectId);
		}
	}

	@Override
	public synchronized int getCurrentPosition() {
		// Returns 0 instead of calling the platform in IDLE, PREPARING, ERROR or END, so a caller
		// cannot tell this 0 from a real position at the start of playback.
		return !canGetCurrentPosition() ? 0 : super.getCurrentPosition();
	}

	@Override
	public synchronized int getDuration() {
		return !canGetDuration() ? 0 : super.getDuration();
	}

	@Override
	public synchronized int getVideoHeight() {
		return !canGetVideoSize() ? 0 : super.getVideoHeight();
	}

	@Override
	public synchronized int getVideoWidth() {
		return !canGetVideoSize() ? 0 : super.getVideoWidth();
	}

	@Override
	public synchronized boolean isPlaying() {
		// Answers false without asking the native player in IDLE, ERROR or END.
		return (mState == State.IDLE ||
				mState == State.ERROR ||
				mState == State.END) ? false : super.isPlaying();
	}

	@Override
	public synchronized void pause() throws IllegalStateException {
		// Allowed only from STARTED or PAUSED. In any other state the call is ignored without
		// throwing, so callers who need to know it took effect should check isPaused or the change
		// listener.
		if (canPause()) {
			super.pause();
			setState(State.PAUSED);
		}
	}

	@Override
	public synchronized void prepare() throws IOException, IllegalStateException {
		if (canPrepare()) {
			// The state moves to PREPARED only after super.prepare returns; if it throws
			// IOException the state stays at INITIALIZED or STOPPED.
			super.prepare();
			setState(State.PREPARED);
		}
	}

	@Override
	public synchronized void prepareAsync() throws IllegalStateException {
		if (canPrepare()) {
			super.prepareAsync();
			// PREPARING is left by the prepared callback below (to PREPARED), by an error, or by
			// reset or release.
			setState(State.PREPARING);
		}
	}

	@Override
	public synchronized void release() {
		// END is terminal: after release every guarded operation in this class is refused, and
		// both release and reset do nothing, so the native release runs at most once.
		if (mState != State.END) {
			super.release();
			setState(State.END);
		}
	}

	@Override
	public synchronized void reset() {
		// Returns to IDLE from any state but END, including ERROR, which makes it the way to reuse
		// a player after an error.
		if (mState != State.END) {
			super.reset();
			setState(State.IDLE);
		}
	}

	@Override
	public synchronized void seekTo(int msec) throws IllegalStateException {
		if (canSeekTo()) {
			super.seekTo(msec);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public synchronized void setAudioSessionId(int sessionId)
			throws IllegalArgumentException, IllegalStateException {
		if (canSetAudioSessionId()) {
			super.setAudioSessionId(sessionId);
		}
	}

	@Override
	public synchronized void setAudioStreamType(int streamtype) {
		if (canSetAudioStreamType()) {
			super.setAudioStreamType(streamtype);
		}
	}

	@Override
	public synchronized void setDataSource(Context context, Uri uri)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		// A data source is accepted only in IDLE, so a second call without reset is ignored; if
		// super throws, the state stays IDLE.
		if (mState == State.IDLE) {
			super.setDataSource(context, uri);
			setState(State.INITIALIZED);
		}
	}

	@Override
	public synchronized void setDataSource(FileDescriptor fd, long offset,
			long length) throws IOException, IllegalArgumentException,
			IllegalStateException {
		if (mState == State.IDLE) {
			super.setDataSource(fd, offset, length);
			setState(State.INITIALIZED);
		}
	}

	@Override
	public synchronized void setDataSource(String path)
			throws IOException, IllegalArgumentException, IllegalStateException {
		if (mState == State.IDLE) {
			super.setDataSource(path);
			setState(State.INITIALIZED);
		}
	}

	@Override
	public synchronized void setLooping(boolean looping) {
		if (canSetLooping()) {
			super.setLooping(looping);
		}
	}

	@Override
	public synchronized void setOnCompletionListener(
			final OnCompletionListener listener) {
		// A completion arriving after release is dropped, and the caller's listener is not
		// notified. The completion that follows an unhandled error leaves the state at ERROR. The
		// callbacks lock the player, as its methods do.
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (JSAStatefulMediaPlayer.this) {
					if (mState != State.END) {
						if (mState != State.ERROR) setState(State.PLAYBACK_COMPLETED);
						if (listener != null) {
							listener.onCompletion(mp);
						}
					}
				}
			}
		});
	}

	@Override
	public synchronized void setOnErrorListener(final OnErrorListener listener) {
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what,
					int extra) {
				synchronized (JSAStatefulMediaPlayer.this) {
					// After release, errors are reported as handled, which the platform takes as a
					// reason not to go on to the completion callback.
					if (mState == State.END) return true;
					// Captured before setState so the caller's listener can read, through
					// getPriorToErrorState, the state in which the error occurred.
					mPriorToErrorState = mState;
					setState(State.ERROR);
					if (mLogStateChange) {
						logError(what, extra);
					}
					// Without a listener, false is returned, so the platform treats the error as
					// unhandled and follows it with a completion callback; mPriorToErrorState
					// stays set in this case.
					if (listener == null) return false;
					boolean result = listener.onError(mp, what, extra);
					// If the listener throws, this line is skipped and the prior state stays set.
					mPriorToErrorState = null;
					return result;
				}
			}
		});
	}

	@Override
	public synchronized void setOnPreparedListener(final OnPreparedListener listener) {
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (JSAStatefulMediaPlayer.this) {
					// A prepared callback counts only while PREPARING; one arriving after reset,
					// release or an error is dropped without reaching the caller's listener.
					if (mState == State.PREPARING) {
						setState(State.PREPARED);
						if (listener != null) {
							listener.onPrepared(mp);
						}
					}
				}
			}
		});
	}

	@Override
	public synchronized void setVolume(float leftVolume, float rightVolume) {
		if (canSetVolume()) {
			super.setVolume(leftVolume, rightVolume);
		}
	}

	@Override
	public synchronized void start() throws IllegalStateException {
		// Allowed from PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED; calling start while
		// already STARTED delegates again but does not notify, because the state does not change.
		if (canStart()) {
			super.start();
			setState(State.STARTED);
		}
	}

	@Override
	public synchronized void stop() throws IllegalStateException {
		// Stopping from STOPPED is allowed and passes to the platform; prepare or prepareAsync
		// must run again before start is accepted.
		if (canStop()) {
			super.stop();
			setState(State.STOPPED);
		}
	}

	//
	// state methods
	//

	public synchronized State getPriorToErrorState() {
		return mPriorToErrorState;
	}

	public synchronized boolean isIdle() {
		return mState == State.IDLE;
	}

	public synchronized boolean isInitialized() {
		return mState == State.INITIALIZED;
	}

	public synchronized boolean isPreparing() {
		return mState == State.PREPARING;
	}

	public synchronized boolean isPrepared() {
		return mState == State.PREPARED;
	}

	public synchronized boolean isStarted() {
		return mState == State.STARTED;
	}

	public synchronized boolean isPaused() {
		return mState == State.PAUSED;
	}

	public synchronized boolean isStopped() {
		return mState == State.STOPPED;
	}

	public synchronized boolean isPlaybackCompleted() {
		return mState == State.PLAYBACK_COMPLETED;
	}

	public synchronized boolean isEnd() {
		return mState == State.END;
	}

	public synchronized boolean isError() {
		return mState == State.ERROR;
	}

	/**
	 * Each can... predicate lists the states in which the matching override delegates to the
	 * platform; callers may query them first to learn whether a call would take effect.
	 */
	public synchronized boolean canAttachAuxEffect() {
		return !(mState == State.IDLE
				|| mState == State.PREPARING
				|| mState == State.ERROR
				|| mState == State.END);
	}

	public synchronized boolean canGetCurrentPosition() {
		return !(mState == State.IDLE
				|| mState == State.PREPARING
				|| mState == State.ERROR
				|| mState == State.END);
	}

	public synchronized boolean canGetDuration() {
		return (mState == State.PREPARED
			|| mState == State.STARTED
			|| mState == State.STOPPED
			|| mState == State.PAUSED
			|| mState == State.PLAYBACK_COMPLETED);
	}

	public synchronized boolean canGetVideoSize() {
		return (mState == State.PREPARED
			|| mState == State.STARTED
			|| mState == State.STOPPED
			|| mState == State.PAUSED
			|| mState == State.PLAYBACK_COMPLETED);
	}

	public synchronized boolean canSetLooping() {
		return !(mState == State.ERROR || mState == State.END);
	}

	public synchronized boolean canPause() {
		return (mState == State.STARTED
			|| mState == State.PAUSED);
	}

	public synchronized boolean canPrepare() {
		return (mState == State.INITIALIZED
			|| mState == State.STOPPED);
	}

	public synchronized boolean canSeekTo() {
		return (mState == State.PREPARED
			|| mState == State.STARTED
			|| mState == State.PAUSED
			|| mState == State.PLAYBACK_COMPLETED);
	}

	/**
	 * The only state allowed is IDLE, so the session id must be set before any data source.
	 */
	public synchronized boolean canSetAudioSessionId() {
		return (mState == State.IDLE);
	}

	public synchronized boolean canSetAudioStreamType() {
		return !(mState == State.ERROR || mState == State.END);
	}

	public synchronized boolean canSetVolume() {
		return !(mState == State.ERROR || mState == State.END);
	}

	public synchronized boolean canStart() {
		return (mState == State.PREPARED
			|| mState == State.STARTED
			|| mState == State.PAUSED
			|| mState == State.PLAYBACK_COMPLETED);
	}

	public synchronized boolean canStop() {
		return (mState == State.PREPARED
			|| mState == State.STARTED
			|| mState == State.STOPPED
			|| mState == State.PAUSED
			|| mState == State.PLAYBACK_COMPLETED);
	}

	//
	// logging
	//

	public boolean getLogStateChange() {
		return mLogStateChange;
	}

	public void setLogStateChange(boolean value) {
		mLogStateChange = value;
	}

	protected synchronized void logState() {
		// identityHashCode separates the log lines of several players, since the message carries
		// no other instance tag.
		JSALogUtil.v(mState.toString() + " - " + System.identityHashCode(this),
				JSAStatefulMediaPlayer.class);
	}

	protected void logError(int what, int extra) {
		JSALogUtil.v("error " + what + " " + extra + " - " + System.identityHashCode(this),
				JSAStatefulMediaPlayer.class);
	}
	
	//
	// listener and callback methods
	//

	public interface OnStateChangeListener {
		void onStateChange(State state);
	}
	
	/**
	 * Only one listener is held; setting another replaces it and null removes it.
	 */
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}
	
}
