/*
 * Holds a point or vector as three double components, with indexed access, array conversion,
 * component-wise arithmetic and length. add, subtract, multiply and divide each return a new point
 * and leave both operands unchanged. init runs the base-class init before setting the values,
 * while set only overwrites the components.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.DoubleField;

public class Frame3DPoint extends ReflectiveObject {

	public final DoubleField x0 = new DoubleField(this);
	public final DoubleField x1 = new DoubleField(this);
	public final DoubleField x2 = new DoubleField(this);

	public void init (double x0, double x1, double x2) {
		super.init();
		this.x0.set(x0);
		this.x1.set(x1);
		this.x2.set(x2);
	}

	/**
	 * Copies the three component values of another point into this one, going through the full
	 * init.
	 */
	public void init (Frame3DPoint frame_3d_point) {
		init (frame_3d_point.x0.get(), frame_3d_point.x1.get(), frame_3d_point.x2.get());
	}

	public void set (double x0, double x1, double x2) {
		this.x0.set(x0);
		this.x1.set(x1);
		this.x2.set(x2);
	}

	/**
	 * Indexes 0, 1 and 2 select x0, x1 and x2; any other index, including a negative one, throws.
	 */
	public double get (int index)	{	
		if (index==0) { return x0.get(); }
		else if (index==1) { return x1.get(); }
		else if (index==2) { return x2.get(); }
		throw new FrameRuntimeException("Frame3DPoint index out of range (index = " + index + ")");
	}

	public void set (int index, double value) {
		if (index==0) { x0.set(value); return; }
		else if (index==1) { x1.set(value); return; }
		else if (index==2) { x2.set(value); return; }
		throw new FrameRuntimeException("Frame3DPoint index out of range (index = " + index + ")");
	}

	public double[] to_double_array() {
		double[] double_array = {x0.get(), x1.get(), x2.get()};
		return double_array;
	}

	/**
	 * Each component is narrowed to float, so precision beyond about seven significant digits is
	 * lost, and values outside float range become infinite.
	 */
	public float[] to_float_array() {
		float[] float_array = {x0.get().floatValue(), x1.get().floatValue(), x2.get().floatValue()};
		return float_array;
	}

	public Frame3DPoint add(Frame3DPoint p) {
		Frame3DPoint new_p = new Frame3DPoint();
		new_p.init(
				x0.get() + p.x0.get(), 
				x1.get() + p.x1.get(), 
				x2.get() + p.x2.get());
		return new_p;
	}

	public Frame3DPoint subtract(Frame3DPoint p) {
		Frame3DPoint new_p = new Frame3DPoint();
		new_p.init(
				x0.get() - p.x0.get(), 
				x1.get() - p.x1.get(), 
				x2.get() - p.x2.get());
		return new_p;
	}

	public Frame3DPoint multiply(double x) {
		Frame3DPoint new_p = new Frame3DPoint();
		new_p.init(x0.get() * x, x1.get() * x, x2.get() * x);
		return new_p;
	}

	public Frame3DPoint divide(double x) {
		// Only exactly 0.0 is rejected, and -0.0 compares equal to it. Very small divisors still
		// pass and can give infinite components.
		if (x==0.0) {
			throw new FrameRuntimeException("divide by zero");
		}
		// The division is done as a multiply by the reciprocal, so a result can differ in the last
		// bit from dividing each component directly.
		double inverse = 1.0 / x;
		return multiply(inverse);
	}

	public double get_magnitude() {
		double v0 = x0.get();
		double v1 = x1.get();
		double v2 = x2.get();

		// Euclidean length: for (3, 4, 0) this gives sqrt(9 + 16 + 0) = 5.
		double magnitude = Math.sqrt((v0*v0)+(v1*v1)+(v2*v2));
		return magnitude;
	}

}
