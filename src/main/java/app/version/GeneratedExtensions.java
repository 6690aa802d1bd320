/*
 * Declares twelve extension descriptors built through the p_2 factories, and registerExtensions
 * adds all of them to a given i_2 registry. Each descriptor ties a containing type's default
 * instance to a field number from 150 to 153 and a Q_2 field type. One is an INT32 typed as
 * Integer, and the rest are MESSAGE typed as d2.g or d2.d_2.
 */
package app.version;

import j2.Q_2;
import j2.i_2;
import j2.p_2;

public abstract class GeneratedExtensions
{
	/**
	 * Only this descriptor and repeatedMessageExtension go through p_2.h; the others use p_2.g.
	 */
	public static final j2.o_2 integerExtension = p_2.h(
			d2.C_2.m,
			0,
			null,
			151,
			Q_2.INT32,
			Integer.class
	);

	public static final j2.o_2 messageExtension = p_2.g(
			d2.j_2.L,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 secondMessageExtension = p_2.g(
			d2.l_2.k,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 thirdMessageExtension = p_2.g(
			d2.y_2.w,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 firstRepeatedExtension = p_2.g(
			d2.G.w,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 secondRepeatedExtension = p_2.g(
			d2.G.w,
			d2.g.i,
			152,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 thirdRepeatedExtension = p_2.g(
			d2.G.w,
			d2.g.i,
			153,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 repeatedMessageExtension = p_2.h(
			d2.G.w,
			d2.d_2.r,
			d2.d_2.r,
			151,
			Q_2.MESSAGE,
			d2.d_2.class
	);

	public static final j2.o_2 enumExtension = p_2.g(
			d2.t_2.i,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 stringExtension = p_2.g(
			d2.Z_2.n,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 boolExtension = p_2.g(
			d2.Q_2.v,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	public static final j2.o_2 floatExtension = p_2.g(
			d2.W_2.o,
			d2.g.i,
			150,
			Q_2.MESSAGE,
			d2.g.class
	);

	/**
	 * Adds all twelve descriptors to the registry in declaration order.
	 */
	public static void registerExtensions(i_2 registry)
	{
		registry.a(integerExtension);
		registry.a(messageExtension);
		registry.a(secondMessageExtension);
		registry.a(thirdMessageExtension);
		registry.a(firstRepeatedExtension);
		registry.a(secondRepeatedExtension);
		registry.a(thirdRepeatedExtension);
		registry.a(repeatedMessageExtension);
		registry.a(enumExtension);
		registry.a(stringExtension);
		registry.a(boolExtension);
		registry.a(floatExtension);
	}
}
