/*
 * Holds a 3x3 matrix of doubles in nine named fields and multiplies matrices. In a field name the
 * first digit is the row and the second is the column, so x12 is row 1, column 2. get and set,
 * however, take the column first and the row second. The constructors take values row by row,
 * default to the identity, or copy another matrix, and multiply builds a new matrix holding the
 * product.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.DoubleField;

public class Frame3x3Matrix extends ReflectiveObject {
	public final DoubleField x00 = new DoubleField(this);
	public final DoubleField x01 = new DoubleField(this);
	public final DoubleField x02 = new DoubleField(this);
	public final DoubleField x10 = new DoubleField(this);
	public final DoubleField x11 = new DoubleField(this);
	public final DoubleField x12 = new DoubleField(this);
	public final DoubleField x20 = new DoubleField(this);
	public final DoubleField x21 = new DoubleField(this);
	public final DoubleField x22 = new DoubleField(this);

	/**
	 * Arguments are row-major: the first three fill row 0 (x00, x01, x02), the next three fill row
	 * 1, and the last three fill row 2.
	 */
	public Frame3x3Matrix(double x00, double x01, double x02,
			double x10, double x11, double x12,
			double x20, double x21, double x22)	{
		set (x00, x01, x02, x10, x11, x12, x20, x21, x22);
	}

	public Frame3x3Matrix()	{
		this(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0);
	}

	public Frame3x3Matrix(Frame3x3Matrix frame_3x3_matrix) {
		this (frame_3x3_matrix.x00.get(), 
				frame_3x3_matrix.x01.get(), 
				frame_3x3_matrix.x02.get(), 
				frame_3x3_matrix.x10.get(),	
				frame_3x3_matrix.x11.get(), 
				frame_3x3_matrix.x12.get(), 
				frame_3x3_matrix.x20.get(), 
				frame_3x3_matrix.x21.get(), 
				frame_3x3_matrix.x22.get());
	}

	public void set (double x00, double x01, double x02, 
			double x10, double x11, double x12,
			double x20, double x21, double x22)	{
		this.x00.set(x00);	
		this.x01.set(x01);	
		this.x02.set(x02);	
		this.x10.set(x10);	
		this.x11.set(x11);	
		this.x12.set(x12);	
		this.x20.set(x20);	
		this.x21.set(x21);	
		this.x22.set(x22);	
	}

	/**
	 * Arguments are column first, then row: set(0, 1, v) writes x10, which is row 1 of column 0.
	 * Any value outside 0..2 in either argument falls through to the exception.
	 */
	public void set (int column, int row, double value) throws FrameRuntimeException	{
		if (column==0)	{
			if (row==0) { x00.set(value); return; }
			else if (row==1) { x10.set(value); return; }
			else if (row==2) { x20.set(value); return; }
		}
		else if (column==1)	{
			if (row==0) { x01.set(value); return; }
			else if (row==1) { x11.set(value); return; }
			else if (row==2) { x21.set(value); return; }
		}
		else if (column==2)	{
			if (row==0) { x02.set(value); return; }
			else if (row==1) { x12.set(value); return; }
			else if (row==2) { x22.set(value); return; }
		}
		throw new FrameRuntimeException("Frame3x3Matrix.set index out of bounds.  (column="+column+" row="+row +")"); 
	}

	/**
	 * Uses the same column-then-row order as set, so get(2, 0) returns x02, the top-right entry.
	 */
	public double get (int column, int row) throws FrameRuntimeException	{
		if (column==0) {
			if (row==0) { return x00.get(); }
			else if (row==1) { return x10.get(); }
			else if (row==2) { return x20.get(); }
		}
		else if (column==1) {
			if (row==0) { return x01.get(); }
			else if (row==1) { return x11.get(); }
			else if (row==2) { return x21.get(); }
		}
		else if (column==2) {
			if (row==0) { return x02.get(); }
			else if (row==1) { return x12.get(); }
			else if (row==2) { return x22.get(); }
		}
		throw new FrameRuntimeException("Frame3x3Matrix.get index out of bounds.  (column="+column+" row="+row +")"); 
	}

	/**
	 * Returns this × b with this on the left. Each result entry cij is row i of this dotted with
	 * column j of b, so c01 is a00*b01 + a01*b11 + a02*b21. Order matters, because a.multiply(b)
	 * generally differs from b.multiply(a). When this is the identity, the result equals b.
	 */
	public Frame3x3Matrix multiply(Frame3x3Matrix b) {
		// All eighteen inputs are read into locals before any product is formed. Neither operand
		// is modified, and the result is a new matrix.
		final double a00 = this.x00.get();
		final double a01 = this.x01.get();
		final double a02 = this.x02.get();
		final double a10 = this.x10.get();
		final double a11 = this.x11.get();
		final double a12 = this.x12.get();
		final double a20 = this.x20.get();
		final double a21 = this.x21.get();
		final double a22 = this.x22.get();

		final double b00 = b.x00.get();
		final double b01 = b.x01.get();
		final double b02 = b.x02.get();
		final double b10 = b.x10.get();
		final double b11 = b.x11.get();
		final double b12 = b.x12.get();
		final double b20 = b.x20.get();
		final double b21 = b.x21.get();
		final double b22 = b.x22.get();
		
		final double c00 = (a00*b00) + (a01*b10) + (a02*b20);
		final double c01 = (a00*b01) + (a01*b11) + (a02*b21);
		final double c02 = (a00*b02) + (a01*b12) + (a02*b22);

		final double c10 = (a10*b00) + (a11*b10) + (a12*b20);
		final double c11 = (a10*b01) + (a11*b11) + (a12*b21);
		final double c12 = (a10*b02) + (a11*b12) + (a12*b22);

		final double c20 = (a20*b00) + (a21*b10) + (a22*b20);
		final double c21 = (a20*b01) + (a21*b11) + (a22*b21);
		final double c22 = (a20*b02) + (a21*b12) + (a22*b22);
		
		return new Frame3x3Matrix (
				c00, c01, c02, 
				c10, c11, c12, 
				c20, c21, c22);
	}
}
