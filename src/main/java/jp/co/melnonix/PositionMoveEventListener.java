/*
 * Declares a callback that receives an absolute angle, a power value and an angle.
 */
package jp.co.melnonix;

public interface PositionMoveEventListener {
    void positionMoveEvent(float absoluteAngle, float power, float angle);
}
