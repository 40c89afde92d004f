/*
 * Three values for audio focus: held, lost, or lost with ducking allowed.
 */
package com.lorrolia.djnofinasiaremixviral;

public enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }
