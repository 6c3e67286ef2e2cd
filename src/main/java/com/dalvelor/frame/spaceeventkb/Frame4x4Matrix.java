/*
 * Holds a 4×4 matrix of doubles as sixteen reflective DoubleField members named x<row><column>;
 * set(column,row) and get(column,row) map column 1, row 0 to x01. Constructors build the identity,
 * copies, matrices from flat 16-element arrays, or affine transforms with an upper-left 3×3 block
 * from a Frame3x3Matrix and a Frame3DPoint translation in the bottom row x30..x32. get_3x3_matrix
 * and get_3d_point read those two parts back out. Flat arrays are read and written in x00, x01, …,
 * x33 order, so a translation sits at indices 12, 13 and 14.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.DoubleField;

public class Frame4x4Matrix extends ReflectiveObject
{
	/**
	 * Row 0; the second digit of each name is the column, as the mapping in set(column,row) shows.
	 */
	final public DoubleField x00 = new DoubleField(this);
	final public DoubleField x01 = new DoubleField(this);
	final public DoubleField x02 = new DoubleField(this);
	final public DoubleField x03 = new DoubleField(this);

	final public DoubleField x10 = new DoubleField(this);
	final public DoubleField x11 = new DoubleField(this);
	final public DoubleField x12 = new DoubleField(this);
	final public DoubleField x13 = new DoubleField(this);

	final public DoubleField x20 = new DoubleField(this);
	final public DoubleField x21 = new DoubleField(this);
	final public DoubleField x22 = new DoubleField(this);
	final public DoubleField x23 = new DoubleField(this);

	/**
	 * Row 3 holds the translation in the point-based constructors, with x33 kept at 1.
	 */
	final public DoubleField x30 = new DoubleField(this);
	final public DoubleField x31 = new DoubleField(this);
	final public DoubleField x32 = new DoubleField(this);
	final public DoubleField x33 = new DoubleField(this);

	/** Creates a new <tt>Frame4x4Matrix</tt>. */
	public Frame4x4Matrix(double x00, double x01, double x02, double x03,
	                      double x10, double x11, double x12, double x13,
	                      double x20, double x21, double x22, double x23,
	                      double x30, double x31, double x32, double x33)
	{
		this.set(x00, x01, x02, x03, x10, x11, x12, x13, x20, x21, x22, x23, x30, x31, x32, x33);
	}

	public Frame4x4Matrix(Frame3DPoint frame_3d_point)
	{
		// Identity with the point in row 3, e.g. point (1,2,3) gives x30=1, x31=2, x32=3, x33=1.
		this.set(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, frame_3d_point.x0.get(), frame_3d_point.x1.get(), frame_3d_point.x2.get(), 1.0);
	}

	public Frame4x4Matrix(Frame3DPoint frame_3d_point, Frame3x3Matrix frame_3x3_matrix)
	{
		// Copies the 3×3 block unchanged and sets column 3 to 0,0,0,1, so the result stays affine
		// with the point as its translation.
		this.set(frame_3x3_matrix.x00.get(), frame_3x3_matrix.x01.get(), frame_3x3_matrix.x02.get(), 0.0,
		         frame_3x3_matrix.x10.get(), frame_3x3_matrix.x11.get(), frame_3x3_matrix.x12.get(), 0.0,
		         frame_3x3_matrix.x20.get(), frame_3x3_matrix.x21.get(), frame_3x3_matrix.x22.get(), 0.0,
		         frame_3d_point.x0.get(), frame_3d_point.x1.get(), frame_3d_point.x2.get(), 1.0);
	}

	public Frame4x4Matrix(Frame3x3Matrix frame_3x3_matrix)
	{
		// Same layout as the point-and-matrix constructor, with a zero translation.
		this.set(frame_3x3_matrix.x00.get(), frame_3x3_matrix.x01.get(), frame_3x3_matrix.x02.get(), 0.0,
		         frame_3x3_matrix.x10.get(), frame_3x3_matrix.x11.get(), frame_3x3_matrix.x12.get(), 0.0,
		         frame_3x3_matrix.x20.get(), frame_3x3_matrix.x21.get(), frame_3x3_matrix.x22.get(), 0.0,
		         0.0, 0.0, 0.0, 1.0);
	}

	public Frame4x4Matrix(double[] x)
	{
		// Needs at least 16 elements: a shorter array throws ArrayIndexOutOfBoundsException, and
		// any extra elements are ignored.
		this.set(x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7], x[8], x[9], x[10], x[11], x[12], x[13], x[14], x[15]);
	}

	public Frame4x4Matrix(float[] x)
	{
		// Each float widens to double exactly, so to_float_array on the result gives back the same
		// values.
		this.set(x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7], x[8], x[9], x[10], x[11], x[12], x[13], x[14], x[15]);
	}

	public Frame4x4Matrix()
	{
		this(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);
	}

	public Frame4x4Matrix(Frame4x4Matrix frame_4x4_matrix)
	{
		// Copies the sixteen values into new fields, so later changes to either matrix do not
		// reach the other.
		this(frame_4x4_matrix.x00.get(),frame_4x4_matrix.x01.get(),frame_4x4_matrix.x02.get(),frame_4x4_matrix.x03.get(),
		     frame_4x4_matrix.x10.get(),frame_4x4_matrix.x11.get(),frame_4x4_matrix.x12.get(),frame_4x4_matrix.x13.get(),
		     frame_4x4_matrix.x20.get(),frame_4x4_matrix.x21.get(),frame_4x4_matrix.x22.get(),frame_4x4_matrix.x23.get(),
		     frame_4x4_matrix.x30.get(),frame_4x4_matrix.x31.get(),frame_4x4_matrix.x32.get(),frame_4x4_matrix.x33.get()
		    );
	}

	public void set(double x00, double x01, double x02, double x03,
	                double x10, double x11, double x12, double x13,
	                double x20, double x21, double x22, double x23,
	                double x30, double x31, double x32, double x33)
	{
		// Arguments run row by row, in the same order as to_double_array.
		this.x00.set(x00);this.x01.set(x01);this.x02.set(x02);this.x03.set(x03);
		this.x10.set(x10);this.x11.set(x11);this.x12.set(x12);this.x13.set(x13);
		this.x20.set(x20);this.x21.set(x21);this.x22.set(x22);this.x23.set(x23);
		this.x30.set(x30);this.x31.set(x31);this.x32.set(x32);this.x33.set(x33);
	}

	public void set(int column, int row, double value)
	throws FrameRuntimeException
	{
		// Tests column first, then row; any pair outside 0..3, including negative indices, falls
		// through to the exception below.
		if (column == 0) {
			if (row == 0) {x00.set(value);return;}
			if (row == 1) {x10.set(value);return;}
			if (row == 2) {x20.set(value);return;}
			if (row == 3) {x30.set(value);return;}
		} else if (column == 1) {
			if (row == 0) {x01.set(value);return;}
			if (row == 1) {x11.set(value);return;}
			if (row == 2) {x21.set(value);return;}
			if (row == 3) {x31.set(value);return;}
		} else if (column == 2) {
			if (row == 0) {x02.set(value);return;}
			if (row == 1) {x12.set(value);return;}
			if (row == 2) {x22.set(value);return;}
			if (row == 3) {x32.set(value);return;}
		} else if (column == 3) {
			if (row == 0) {x03.set(value);return;}
			if (row == 1) {x13.set(value);return;}
			if (row == 2) {x23.set(value);return;}
			if (row == 3) {x33.set(value);return;}
		}
		// Reached only on a bad index; a valid pair always returns early. For example, set(3,0,v)
		// writes x03, while set(4,0,v) throws.
		throw new FrameRuntimeException("Frame4x4Matrix.set index out of bounds.  (column="+column+" row="+row+")");
	}

	public double get(int column, int row)
	throws FrameRuntimeException
	{
		// Same mapping as set(column,row): get(0,3) returns x30, the x translation.
		if (column == 0) {
			if (row == 0) return x00.get();
			if (row == 1) return x10.get();
			if (row == 2) return x20.get();
			if (row == 3) return x30.get();
		} else if (column == 1) {
			if (row == 0) return x01.get();
			if (row == 1) return x11.get();
			if (row == 2) return x21.get();
			if (row == 3) return x31.get();
		} else if (column == 2) {
			if (row == 0) return x02.get();
			if (row == 1) return x12.get();
			if (row == 2) return x22.get();
			if (row == 3) return x32.get();
		} else if (column == 3) {
			if (row == 0) return x03.get();
			if (row == 1) return x13.get();
			if (row == 2) return x23.get();
			if (row == 3) return x33.get();
		}
		throw new FrameRuntimeException("Frame4x4Matrix.get index out of bounds.  (column="+column+" row="+row+")");
	}

	/**
	 * Drops row 3 and column 3, keeping only the rotation or scale part.
	 */
	public Frame3x3Matrix get_3x3_matrix()
	{
		return new Frame3x3Matrix(
			x00.get(),x01.get(),x02.get(),
			x10.get(),x11.get(),x12.get(),
			x20.get(),x21.get(),x22.get()
		);
	}

	public Frame3DPoint get_3d_point()
	{
		// Reads the translation back from row 3, undoing the Frame3DPoint constructor.
		Frame3DPoint new_p = new Frame3DPoint();
		new_p.init(x30.get(),x31.get(),x32.get());
		return new_p;
	}

	public float[] to_float_array()
	{
		// Narrowing to float keeps about seven significant digits, so 0.1 becomes the nearest
		// float and not exactly 0.1.
		float[] float_array = {
			x00.get().floatValue(),x01.get().floatValue(),x02.get().floatValue(),x03.get().floatValue(),
			x10.get().floatValue(),x11.get().floatValue(),x12.get().floatValue(),x13.get().floatValue(),
			x20.get().floatValue(),x21.get().floatValue(),x22.get().floatValue(),x23.get().floatValue(),
			x30.get().floatValue(),x31.get().floatValue(),x32.get().floatValue(),x33.get().floatValue()
		};
		return float_array;
	}

	public double[] to_double_array()
	{
		double[] double_array = {
			x00.get(),x01.get(),x02.get(),x03.get(),
			x10.get(),x11.get(),x12.get(),x13.get(),
			x20.get(),x21.get(),x22.get(),x23.get(),
			x30.get(),x31.get(),x32.get(),x33.get()
		};
		return double_array;
	}

	/**
	 * Returns this × b as a new matrix, with c[i][j] = sum over k of a[i][k]·b[k][j]. Neither
	 * operand is changed. Both are read in full before any sum is formed, so m.multiply(m) works.
	 * Example: translation (1,2,3) times translation (4,5,6) gives row 3 = (5,7,9).
	 */
	public Frame4x4Matrix multiply(Frame4x4Matrix b)
	{
		double a00 = x00.get();
		double a01 = x01.get();
		double a02 = x02.get();
		double a03 = x03.get();
		double a10 = x10.get();
		double a11 = x11.get();
		double a12 = x12.get();
		double a13 = x13.get();
		double a20 = x20.get();
		double a21 = x21.get();
		double a22 = x22.get();
		double a23 = x23.get();
		double a30 = x30.get();
		double a31 = x31.get();
		double a32 = x32.get();
		double a33 = x33.get();

		double b00 = b.x00.get();
		double b01 = b.x01.get();
		double b02 = b.x02.get();
		double b03 = b.x03.get();
		double b10 = b.x10.get();
		double b11 = b.x11.get();
		double b12 = b.x12.get();
		double b13 = b.x13.get();
		double b20 = b.x20.get();
		double b21 = b.x21.get();
		double b22 = b.x22.get();
		double b23 = b.x23.get();
		double b30 = b.x30.get();
		double b31 = b.x31.get();
		double b32 = b.x32.get();
		double b33 = b.x33.get();

		// Row 0 of the result is row 0 of this matrix dotted with each column of b.
		double c00 = a00*b00 + a01*b10 + a02*b20 + a03*b30;
		double c01 = a00*b01 + a01*b11 + a02*b21 + a03*b31;
		double c02 = a00*b02 + a01*b12 + a02*b22 + a03*b32;
		double c03 = a00*b03 + a01*b13 + a02*b23 + a03*b33;

		double c10 = a10*b00 + a11*b10 + a12*b20 + a13*b30;
		double c11 = a10*b01 + a11*b11 + a12*b21 + a13*b31;
		double c12 = a10*b02 + a11*b12 + a12*b22 + a13*b32;
		double c13 = a10*b03 + a11*b13 + a12*b23 + a13*b33;

		double c20 = a20*b00 + a21*b10 + a22*b20 + a23*b30;
		double c21 = a20*b01 + a21*b11 + a22*b21 + a23*b31;
		double c22 = a20*b02 + a21*b12 + a22*b22 + a23*b32;
		double c23 = a20*b03 + a21*b13 + a22*b23 + a23*b33;

		// Row 3 collects translations: with two translations, c30 = a30·b00 + a33·b30 = 1·1 + 1·4
		// = 5.
		double c30 = a30*b00 + a31*b10 + a32*b20 + a33*b30;
		double c31 = a30*b01 + a31*b11 + a32*b21 + a33*b31;
		double c32 = a30*b02 + a31*b12 + a32*b22 + a33*b32;
		double c33 = a30*b03 + a31*b13 + a32*b23 + a33*b33;

		return new Frame4x4Matrix(
			c00,c01,c02,c03,
			c10,c11,c12,c13,
			c20,c21,c22,c23,
			c30,c31,c32,c33
		);
	}
}
