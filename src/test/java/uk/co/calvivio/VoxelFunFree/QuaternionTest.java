/*
 * Checks that quaternions built from an axis and an angle become the expected 4x4 rotation arrays,
 * that multiplying two quarter turns about z gives a half turn, and that a zero axis gives the
 * identity.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuaternionTest {

	@Test
	public void quarterTurnsAboutZMakeTheRotationMatrices() {
		Quaternion quarter = new Quaternion();
		// The axis (0,0,2) is not unit length, yet the matrix expected is a plain quarter turn, so
		// the axis length must not scale the rotation.
		Quaternion.axisAngleToQuaternion(0, 0, 2, (float) (Math.PI / 2), quarter);
		float[] m = new float[16];
		Quaternion.rotationMatrix(quarter, m);
		assertArrayEquals(new float[] { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 0.0001f);

		// Two quarter turns make a half turn.
		Quaternion other = new Quaternion();
		Quaternion.axisAngleToQuaternion(0, 0, 1, (float) (Math.PI / 2), other);
		Quaternion half = new Quaternion();
		Quaternion.multiplyQuaternions(quarter, other, half);
		Quaternion.rotationMatrix(half, m);
		assertArrayEquals(new float[] { -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 0.0001f);

		// No axis, no turn.
		Quaternion.axisAngleToQuaternion(0, 0, 0, 1, other);
		Quaternion.rotationMatrix(other, m);
		// The identity is expected even with angle 1, because a zero-length axis must give no
		// rotation whatever the angle.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 0.0001f);
	}
}
