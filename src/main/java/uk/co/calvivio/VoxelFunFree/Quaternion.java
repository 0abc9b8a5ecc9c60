/*
 * Holds a quaternion as x, y, z and w, with static helpers that build one from an axis and angle,
 * scale, normalise, multiply and turn it into a 4x4 matrix. The helpers write into a Quaternion or
 * array the caller supplies, so objects can be reused across calls.
 */
package uk.co.calvivio.VoxelFunFree;

// Contains a bunch of support functions to work with quaternions
public class Quaternion {
	//. Class properties
	private float x, y, z, w;

	/**
	 * Starts as the identity rotation, w = 1.
	 */
	public Quaternion() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.w = 1;
	}

	public Quaternion(float x, float y, float z, float w){
		setAll(x, y, z, w);
	}

	public void setAll(float x, float y, float z, float w){
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public float getW() {
		return w;
	}

	public void setW(float w) {
		this.w = w;
	}

	/**
	 * The axis is normalised first, so (0,0,2) with theta = pi gives w = cos(pi/2) = 0 and z =
	 * 2/2*sin(pi/2) = 1; an axis shorter than 0.00001 gives the identity.
	 */
	public static void  axisAngleToQuaternion(float x, float y, float z, float theta, Quaternion q){
		float length = (float) Math.sqrt(x*x + y*y + z*z);
		if(length < 0.00001f) {
			q.setW(1.0f);
			q.setX(0.0f);
			q.setY(0.0f);
			q.setZ(0.0f);
		} else {
			float tmp = (float) Math.sin(theta/2.0f);
			q.setW((float) Math.cos(theta/2.0f));
			q.setX(x/length*tmp);
			q.setY(y/length*tmp);
			q.setZ(z/length*tmp);
		}
	}

	public static void scale(Quaternion q1, float f){
		q1.setW(q1.getW()*f);
		q1.setX(q1.getX()*f);
		q1.setY(q1.getY()*f);
		q1.setZ(q1.getZ()*f);
	}

	public static void normalise(Quaternion q1){
		float f = 1f / (float) Math.sqrt(q1.getX() * q1.getX() +
				q1.getY() * q1.getY() +
				q1.getZ() * q1.getZ() +
				q1.getW() * q1.getW());
		Quaternion.scale(q1, f);
	}

	/**
	 * Only x, y and z are used, because multiplyQuaternions subtracts this from w1*w2.
	 */
	public static float dotProduct(Quaternion q1, Quaternion q2){
		return q1.getX()*q2.getX()+
				q1.getY()*q2.getY()+
				q1.getZ()*q2.getZ();

	}

	public static void  crossProduct(Quaternion q1, Quaternion q2, Quaternion q3){
		q3.setX(q1.getY()*q2.getZ()-q1.getZ()*q2.getY());
		q3.setY(q1.getZ()*q2.getX()-q1.getX()*q2.getZ());
		q3.setZ(q1.getX()*q2.getY()-q1.getY()*q2.getX());
	}

	public static void multiplyQuaternions(Quaternion q1, Quaternion q2, Quaternion q3){
		float q1w = q1.getW();
		float q2w = q2.getW();

		// Dot and cross products are taken before q1 and q2 are scaled in place below; the
		// original w values are saved beforehand for the same reason.
		float l = dotProduct(q1, q2);

		Quaternion v = new Quaternion();
		crossProduct(q1, q2, v);

		Quaternion.scale(q1, q2w);
		Quaternion.scale(q2, q1w);

		q3.setX(q1.getX()+q2.getX()+v.getX());
		q3.setY(q1.getY()+q2.getY()+v.getY());
		q3.setZ(q1.getZ()+q2.getZ()+v.getZ());
		q3.setW(q1w*q2w-l);

		// Renormalising keeps repeated products at unit length.
		Quaternion.normalise(q3);
	}

	/**
	 * Writes 16 entries, so m needs at least that length; the translation entries stay zero and
	 * m[15] is 1.
	 */
	public static void rotationMatrix(Quaternion q, float[] m) {
		m[ 0 ] = 1.0f - 2.0f * ( q.getY() * q.getY() + q.getZ() * q.getZ() );
		m[ 1 ] = 2.0f * (q.getX() * q.getY() - q.getZ() * q.getW());
		m[ 2 ] = 2.0f * (q.getZ() * q.getX() + q.getY() * q.getW());
		m[ 3 ] = 0.0f;

		m[ 4 ] = 2.0f * (q.getX() * q.getY() + q.getW() * q.getZ());
		m[ 5 ] = 1.0f - 2.0f * ( q.getZ() * q.getZ() + q.getX() * q.getX() );
		m[ 6 ] = 2.0f * (q.getY() * q.getZ() - q.getX() * q.getW());
		m[ 7 ] = 0.0f;

		m[ 8 ] = 2.0f * (q.getZ() * q.getX() - q.getY() * q.getW());
		m[ 9 ] = 2.0f * (q.getY() * q.getZ() + q.getX() * q.getW());
		m[ 10] = 1.0f - 2.0f * ( q.getY() * q.getY() + q.getX() * q.getX() );
		m[ 11] = 0.0f;

		m[ 12] = 0.0f;
		m[ 13] = 0.0f;
		m[ 14] = 0.0f;
		m[ 15] = 1.0f;
	}
}
