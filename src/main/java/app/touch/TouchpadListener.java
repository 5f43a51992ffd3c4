/*
 * Turns touch events into remote pointer input: the primary finger moves the cursor, taps and
 * repeated taps schedule or press buttons, multiple fingers scroll and three fingers start a drag.
 * Up to four fingers sit in fixed slots matched by pointer id, slot 0 being the primary. Taps go
 * through delayed TouchActionTask objects on the dispatcher, which a later touch can cancel or run
 * early. Cursor moves are batched in pendingEvents for dispatchTask.
 */
package app.touch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garsanix.vr_desktop.LaunchActivity;

import app.input.InputController;
import app.input.RemoteActions;

import java.util.LinkedList;

public final class TouchpadListener implements View.OnTouchListener
{
	private static final int PRIMARY_POINTER_IDX = 0;
	/**
	 * In milliseconds against MotionEvent times; two downs of one slot closer than this count as a
	 * repeated tap.
	 */
	private static final int TAP_THRESHOLD = 240;
	/**
	 * Replaces TAP_THRESHOLD as the primaryDownTask delay while the corner long press is pending.
	 */
	private static final int TAP_THRESHOLD_LONG = 740;
	/**
	 * Scaled by display density, e.g. density 2.0 gives a 36 px slop.
	 */
	private static final float TAP_MOVEMENT_SLOP = 18.0f;
	/* The first pointer is the primary one, the others are secondary. */
	public final PointerState[] _pointers = {new PointerState(true), new PointerState(false), new PointerState(false), new PointerState(false)};
	public final boolean[] buttonDown = new boolean[2];
	public final FrameDispatcher handler;
	public final RemoteActions inputSender;
	public final int cornerSizePx;
	public final float touchSlopPx, scrollSlopPx;
	public final TouchActionTask primaryTapTask = new TouchActionTask(this, "sendPrimaryTapTask", 0);
	public final TouchActionTask secondaryTapTask = new TouchActionTask(this, "sendSecondaryTapTask", 1);
	public final TouchActionTask primaryDownTask = new TouchActionTask(this, "sendPrimaryDownTask", 2);
	public boolean tapToClickEnabled = true, multiTouch, dragging, threeFingerActive;
	public final TouchModeToggleTask longPressTask = new TouchModeToggleTask(this);
	public final TouchDispatchTask disableScrollingTask;
	/**
	 * Cursor deltas waiting for dispatchTask; guarded by synchronizing on the list itself.
	 */
	public final LinkedList<TimedPoint> pendingEvents;
	public final TouchDispatchTask dispatchTask;
	public long lastMoveTime;
	public boolean touchActive, scrollLocked;

	public TouchpadListener(LaunchActivity activity, FrameDispatcher dispatcher, int cornerSize, RemoteActions sender)
	{
		pendingEvents = new LinkedList<TimedPoint>();
		disableScrollingTask = new TouchDispatchTask(this, 0);
		dispatchTask = new TouchDispatchTask(this, 1);
		handler = dispatcher;
		inputSender = sender;
		cornerSizePx = cornerSize;
		float density = activity.getResources().getDisplayMetrics().density;
		touchSlopPx = TAP_MOVEMENT_SLOP * density;
		scrollSlopPx = TAP_MOVEMENT_SLOP * density;
	}

	public void clearPendingEvents()
	{
		synchronized (pendingEvents)
		{
			pendingEvents.clear();
		}
	}

	/**
	 * Decides whether this down is a repeated tap, pressing a button at once, or a new touch that
	 * schedules delayed tap tasks, then records position and time.
	 */
	public void handlePointerDown(PointerState pointer, MotionEvent event)
	{
		float x, y;
		int index = event.getActionIndex();
		x = event.getX(index);
		y = event.getY(index);
		/* Touching the top-left corner with the primary pointer schedules the
		   long press task. */
		if (pointer.enabled && x < cornerSizePx && y < cornerSizePx)
		{
			longPressTask.scheduled = true;
			// Fires after 500 ms unless the primary lifts or moves past the slop first.
			longPressTask.owner.handler.postDelayed(longPressTask, longPressTask.name, 500L);
		}
		long eventTime = event.getEventTime();
		// pointer.downTime still holds this slot's previous down here, so the gap measures tap
		// repetition.
		boolean primary = pointer.enabled;
		/* A repeated tap within the tap threshold presses a button. */
		if ((!this.tapToClickEnabled || this.tapToClickEnabled && !primary)
			&& eventTime - pointer.downTime < TAP_THRESHOLD)
		{
			// Reached when tap-to-click is off or the pointer is secondary, and the previous down
			// was under 240 ms ago.
			dragging = true;
			if (primary)
			{
				primaryTapTask.cancel();
			}
			else
			{
				primaryDownTask.cancel();
				secondaryTapTask.cancel();
				// Zeroing the primary's downTime keeps its next down from counting as a repeated
				// tap.
				_pointers[PRIMARY_POINTER_IDX].downTime = 0;
				updateCursor(x, y);
			}
			if (!scrollLocked
				&& (!primary || !secondaryTapTask.scheduled))
			{
				// A non-zero state marks that this touch pressed a button, which the up handler
				// then releases.
				++pointer.state;
				RemoteActions output = inputSender;
				output.pressButton(primary);
				buttonDown[primary ? 0 : 1] = true;
			}
		}
		else
		{
			long ta;
			// Here tap-to-click is on and the pointer is primary: pending taps run at once, then a
			// new down task is scheduled.
			if (eventTime - pointer.downTime < TAP_THRESHOLD)
			{
				/* Run the pending tap actions now. */
				if (primaryTapTask.scheduled)
				{
					primaryTapTask.cancel();
					primaryTapTask.run();
				}
				if (secondaryTapTask.scheduled)
				{
					secondaryTapTask.cancel();
					secondaryTapTask.run();
				}
				// ta is the handling lag, subtracted so the task still fires 240 ms (or 740 ms)
				// after the touch; 10 ms late gives 230 ms.
				ta = SystemClock.uptimeMillis() - eventTime;
				float xdiff = pointer.currentX - x;
				float ydiff = pointer.currentY - y;
				// A tap landing within the slop of where the previous touch ended reuses
				// primaryTapTask's stored position.
				if ((float)Math.sqrt(ydiff * ydiff + xdiff * xdiff) < touchSlopPx)
				{
					primaryDownTask.schedule(primaryTapTask.x, primaryTapTask.y, (longPressTask.scheduled ?TAP_THRESHOLD_LONG: TAP_THRESHOLD) - ta);
				}
				else
				{
					primaryDownTask.schedule(x, y, (longPressTask.scheduled ?TAP_THRESHOLD_LONG: TAP_THRESHOLD) - ta);
				}
			}
			else if (tapToClickEnabled)
			{
				if (!primary)
				{
					updateCursor(x, y);
					primaryDownTask.cancel();
				}
				else
				{
					ta = SystemClock.uptimeMillis() - eventTime;
					primaryDownTask.schedule(x, y, (longPressTask.scheduled ?TAP_THRESHOLD_LONG: TAP_THRESHOLD) - ta);
				}
			}
			pointer.state = 0;
		}
		pointer.pressed = true;
		pointer.pointerId = event.getPointerId(index);
		pointer.startX = x;
		pointer.startY = y;
		pointer.currentX = x;
		pointer.currentY = y;
		pointer.downTime = eventTime;
		pointer.velocity = 0;
	}

	/**
	 * Moves secondaryTapTask's target to the midpoint of the primary's start and (x, y) if the
	 * last call was over 240 ms ago or the midpoint left the slop; start (100,100) and (300,100)
	 * give (200,100), but a recent target at (205,100) is kept.
	 */
	public void updateCursor(float x, float y)
	{
		PointerState primary = _pointers[PRIMARY_POINTER_IDX];
		float midX = (primary.startX + x) / 2;
		float midY = (primary.startY + y) / 2;
		TouchActionTask task = secondaryTapTask;
		float xdiff = task.x - midX;
		float ydiff = task.y - midY;
		boolean closeEnough = (float)Math.sqrt(ydiff * ydiff + xdiff * xdiff) < touchSlopPx;
		long time = SystemClock.uptimeMillis();
		if (time - lastMoveTime > TAP_THRESHOLD || !closeEnough)
		{
			task.x = midX;
			task.y = midY;
		}
		lastMoveTime = time;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		int actionMasked = event.getActionMasked();
		switch (actionMasked)
		{
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				handlePointerDown(_pointers[PRIMARY_POINTER_IDX], event);
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				multiTouch = true;
				PointerState ptr = null;
				// Slot 0 is reserved for the primary; a fifth finger finds no free slot and is
				// ignored.
				for (int i = 1; i < _pointers.length; i++)
				{
					if (!_pointers[i].pressed)
					{
						ptr = _pointers[i];
						break;
					}
				}
				if (ptr == null) return true;
				handlePointerDown(ptr, event);
				int pressedCount = 0;
				for (int i = 0; i < _pointers.length; i++)
				{
					if (_pointers[i].pressed) pressedCount++;
				}
				// Only the down that brings the count to exactly three starts the drag.
				if (pressedCount == 3)
				{
					if (tapToClickEnabled)
					{
						float midX = 0, midY = 0;
						for (int i = 0; i < _pointers.length; i++)
						{
							PointerState p = _pointers[i];
							if (p.pressed)
							{
								midX += p.startX;
								midY += p.startY;
							}
						}
						// Dividing by 3 averages the start points, valid because exactly three
						// slots are pressed here.
						inputSender.longPressAt(midX / 3, midY / 3);
					}
					threeFingerActive = true;
					inputSender.setDragging(true);
				}
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			{
				// Matching by id, not index, because indices shift as fingers lift; unknown ids
				// are ignored.
				int id = event.getPointerId(event.getActionIndex());
				PointerState p = null;
				for (int i = 0; i < _pointers.length; i++)
				{
					if (_pointers[i].pointerId == id)
					{
						p = _pointers[i];
						break;
					}
				}
				if (p == null) return true;
				long t = event.getEventTime();
				p.pressed = false;
				p.pointerId = -1;
				boolean enabled = p.enabled;
				if (enabled)
				{
					longPressTask.cancel();
				}
				int pressedCount = 0;
				for (int i = 0; i < _pointers.length; i++)
				{
					if (_pointers[i].pressed) pressedCount++;
				}
				RemoteActions ia = inputSender;
				// Dropping from three fingers to two ends the drag started on the third down.
				if (pressedCount == 2 && threeFingerActive)
				{
					ia.setDragging(false);
					threeFingerActive = false;
				}
				long hold = t - p.downTime;
				// Threshold for p.velocity, which sums the distance moved since the down, so a tap
				// must travel less than the slop.
				float velocity = touchSlopPx;
				TouchActionTask a = primaryTapTask, b = primaryDownTask;
				boolean[] buttonDown = this.buttonDown;
				if (p.state == 0)
				{
					if (scrollLocked)
					{
						if (tapToClickEnabled && enabled && buttonDown[0])
						{
							ia.releaseButton(true);
							buttonDown[0] = false;
						}
					}
					else
					{
						if (!enabled)
						{
							a.cancel();
						}
						// A pending secondary tap takes over the primary release during multi-touch.
						if (!enabled || !multiTouch || !secondaryTapTask.scheduled)
						{
							// A quick, short touch becomes a tap: a 100 ms hold schedules it 140
							// ms later, and a second down before then runs it early.
							if (hold < TAP_THRESHOLD && p.velocity < velocity)
							{
								clearPendingEvents();
								// If the primary's down task was still pending, its position is
								// kept for the tap instead of the start point.
								boolean isActive = b.scheduled;
								b.cancel();
								if (enabled)
								{
									if (isActive)
									{
										a.schedule(b.x, b.y, TAP_THRESHOLD - hold);
									}
									else
									{
										a.schedule(p.startX, p.startY, TAP_THRESHOLD - hold);
									}
								}
								else
								{
									secondaryTapTask.schedule(secondaryTapTask.x, secondaryTapTask.y, TAP_THRESHOLD - hold);
								}
							}
							else if (tapToClickEnabled && enabled)
							{
								// Immediate run.
								dispatchTask.run();
								// A long or moving primary touch ends by releasing any held
								// primary button.
								if (buttonDown[0])
								{
									ia.releaseButton(true);
									buttonDown[0] = false;
								}
							}
						}
					}
				}
				else
				{
					clearPendingEvents();
					// Non-zero state: the touch pressed a button on a repeated tap, released here.
					int buttonIdx = enabled ? 0 : 1;
					if (buttonDown[buttonIdx])
					{
						ia.releaseButton(enabled);
						buttonDown[buttonIdx] = false;
					}
					if (!scrollLocked)
					{
						// A short, still second tap in state 1 adds a full click for the primary
						// or runs the secondary tap at once.
						if (p.state == 1 &&
							hold < TAP_THRESHOLD && p.velocity < velocity)
						{
							if (enabled)
							{
								ia.pressButton(true);
								ia.releaseButton(true);
							}
							else
							{
								secondaryTapTask.run();
							}
						}
						// Backdating by 150 ms lets a new down within 90 ms count as another
						// repeated tap; one 50 ms later gives a 200 ms gap.
						p.downTime = t - 150;
					}
				}
				if (actionMasked == MotionEvent.ACTION_UP)
				{
					dragging = false;
					// Subtracting the handling lag keeps disableScrolling 240 ms after the real
					// lift.
					long c = SystemClock.uptimeMillis() - event.getEventTime();
					handler.postDelayed(disableScrollingTask, "disableScrolling", TAP_THRESHOLD - c);
					for (int i = 0; i < _pointers.length; i++)
					{
						_pointers[i].pressed = false;
					}
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE:
			{
				int pointerCount = event.getPointerCount();
				for (int idx = 0; idx < pointerCount; idx++)
				{
					int id = event.getPointerId(idx);
					PointerState ps = null;
					for (int i = 0; i < _pointers.length; i++)
					{
						if (_pointers[i].pointerId == id)
						{
							ps = _pointers[i];
							break;
						}
					}
					if (ps == null) continue;
					int historySize = event.getHistorySize();
					// Walks the batched historical samples first, then the current one at index
					// historySize, so no movement between events is lost.
					for (int historyIdx = 0; historyIdx < historySize + 1; historyIdx++)
					{
						float x, y;
						if (historyIdx == historySize)
						{
							x = event.getX(idx);
							y = event.getY(idx);
						}
						else
						{
							x = event.getHistoricalX(idx, historyIdx);
							y = event.getHistoricalY(idx, historyIdx);
						}

						float xdiff = x - ps.currentX;
						float ydiff = y - ps.currentY;
						ps.currentX = x;
						ps.currentY = y;
						float distance = (float)Math.sqrt(ydiff * ydiff + xdiff * xdiff);
						// Accumulates path length since the down; taps, the long press and scroll
						// locking compare it with the slop.
						float velocity = ps.velocity + distance;
						// Moves during multi-touch scroll unless a repeated-tap drag is in
						// progress.
						boolean multiFinger = multiTouch && !dragging;
						/* Drop pending move events once a multi-finger gesture
						   moves past the slop. */
						if (multiFinger && velocity >= touchSlopPx)
						{
							clearPendingEvents();
						}
						ps.velocity = velocity;
						// We disable the long press action if the touch moves too much.
						if (ps.enabled && velocity > touchSlopPx)
						{
							longPressTask.cancel();
						}

						// Filter out mouse jumps.
						if (distance < 1000.0f && distance > 0.01f)
						{
							// A 4 px delta becomes 4^1.5 = 8, then 8 × 0.2412 ≈ 1.93; a 0.5 px
							// delta skips the power and becomes about 0.12.
							if (multiFinger || !tapToClickEnabled)
							{
								// Accelerate deltas larger than one pixel.
								if (xdiff > 1 || xdiff < -1)
								{
									xdiff = Math.signum(xdiff) * (float)Math.pow(Math.abs(xdiff), 1.5);
								}
								if (ydiff > 1 || ydiff < -1)
								{
									ydiff = Math.signum(ydiff) * (float)Math.pow(Math.abs(ydiff), 1.5);
								}
								xdiff *= 0.2412f;
								ydiff *= 0.2412f;
							}
							if (multiFinger)
							{
								InputController scroller = inputSender.owner;
								scroller.beginScroll();
								InputController.onScroll(scroller, ydiff * 0.05f);

								if (event.getEventTime() - ps.downTime >= TAP_THRESHOLD
									|| ps.velocity >= touchSlopPx)
								{
									// After 240 ms or a slop-length path, the pending
									// disableScrolling task is withdrawn and scrollLocked is set,
									// which ups and downs check before pressing or tapping.
									handler.runNow(disableScrollingTask);
									scrollLocked = true;
								}
							}
							else
							{
								long ta = historyIdx == historySize ?event.getEventTime(): event.getHistoricalEventTime(historyIdx);
								// Only the primary pointer moves the cursor.
								if (ps.enabled)
								{
									TimedPoint point = new TimedPoint(-xdiff, -ydiff, ta);
									synchronized (pendingEvents)
									{
										pendingEvents.add(point);
										// A dispatch is scheduled only when the list goes from
										// empty to one point, so points added while it is pending
										// do not schedule another.
										if (pendingEvents.size() == 1)
											handler.schedule("dispatch touchpad move event", dispatchTask);
									}
								}
							}
						}
					}
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				// On cancel, held buttons and the pointer slots are released and pending tap and
				// corner tasks are dropped.
				if (threeFingerActive)
				{
					threeFingerActive = false;
					inputSender.setDragging(false);
				}
				// Release any held mouse buttons.
				for (int i = 0; i < buttonDown.length; i++)
				{
					if (buttonDown[i])
					{
						inputSender.releaseButton(i == 0);
						buttonDown[i] = false;
					}
				}
				primaryTapTask.cancel();
				primaryDownTask.cancel();
				secondaryTapTask.cancel();
				longPressTask.cancel();
				// No finger is down any more, so every slot is released.
				for (int i = 0; i < _pointers.length; i++)
				{
					_pointers[i].pressed = false;
					// Unlike ACTION_UP, ids are cleared too, so stale moves cannot match a slot.
					_pointers[i].pointerId = -1;
				}
				return true;
		}
		return true;
	}
}
