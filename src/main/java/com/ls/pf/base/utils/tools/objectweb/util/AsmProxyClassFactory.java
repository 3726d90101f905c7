/*
 * Generates and caches, per value-object class, a subclass that records which properties were set.
 * The generated class creates a ChangeData in its constructor, returns it from getChanged, and
 * overrides each eligible setter to call the original and then record the property name.
 * getWarpClass is the entry point; generate builds the bytecode with ASM, and a fresh class loader
 * defines it.
 */
package com.ls.pf.base.utils.tools.objectweb.util;

import com.ls.pf.base.common.persistence.dao.ChangeData;
import com.ls.pf.base.common.persistence.dao.ChangedCheck;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * 用ASM生成VO的子类：实现ChangedCheck，每个setXxx先调用父类再记录change("xxx")
 */
public class AsmProxyClassFactory implements Opcodes {

	private static final String CHANGE_DATA = Type.getInternalName(ChangeData.class);

	private static AsmProxyClassFactory instance = new AsmProxyClassFactory();

	/**
	 * Value-object class to its generated subclass; entries are never removed.
	 */
	private Map<Class, Class> cache = new ConcurrentHashMap<Class, Class>();

	public static AsmProxyClassFactory getInstance() {
		return instance;
	}

	private static class ProxyClassLoader extends ClassLoader {
		ProxyClassLoader(ClassLoader parent) {
			super(parent);
		}

		Class define(String name, byte[] code) {
			return defineClass(name, code, 0, code.length);
		}
	}

	/**
	 * Synchronized so that concurrent first requests for one class generate and define it only
	 * once; the generated name is the value-object class name plus $$ChangedProxy.
	 */
	public synchronized Class getWarpClass(Class voClass) {
		Class proxyClass = cache.get(voClass);
		if (proxyClass == null) {
			String name = voClass.getName() + "$$ChangedProxy";
			// Each generated class gets its own loader whose parent is the value object's loader,
			// so the subclass can resolve its superclass and ChangeData.
			proxyClass = new ProxyClassLoader(voClass.getClassLoader()).define(name, generate(voClass, name));
			cache.put(voClass, proxyClass);
		}
		return proxyClass;
	}

	private byte[] generate(Class voClass, String name) {
		String internalName = name.replace('.', '/');
		String superName = Type.getInternalName(voClass);
		// COMPUTE_MAXS lets ASM work out stack and local sizes, which is why every visitMaxs below
		// passes zeros.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_6, ACC_PUBLIC | ACC_SUPER, internalName, null, superName,
				new String[] { Type.getInternalName(ChangedCheck.class) });
		cw.visitField(ACC_PRIVATE, "changeData", "L" + CHANGE_DATA + ";", null, null).visitEnd();

		// The generated constructor calls the superclass no-argument constructor, so the
		// value-object class needs one, and then stores a new ChangeData in the field.
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitTypeInsn(NEW, CHANGE_DATA);
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, CHANGE_DATA, "<init>", "()V", false);
		mv.visitFieldInsn(PUTFIELD, internalName, "changeData", "L" + CHANGE_DATA + ";");
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		mv = cw.visitMethod(ACC_PUBLIC, "getChanged", "()L" + CHANGE_DATA + ";", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, internalName, "changeData", "L" + CHANGE_DATA + ";");
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		Method[] methods = voClass.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			int mod = m.getModifiers();
			// Only public instance setters named set plus at least one character, taking one
			// argument and returning void, are overridden. Final ones cannot be overridden, and
			// getMethods also brings in inherited public setters.
			if (!m.getName().startsWith("set") || m.getName().length() < 4 || m.getParameterTypes().length != 1
					|| m.getReturnType() != void.class
					|| Modifier.isStatic(mod) || Modifier.isFinal(mod) || m.getDeclaringClass() == Object.class) {
				continue;
			}
			String desc = Type.getMethodDescriptor(m);
			Type argType = Type.getType(m.getParameterTypes()[0]);
			mv = cw.visitMethod(ACC_PUBLIC, m.getName(), desc, null, null);
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			// The load opcode follows the argument type, e.g. LLOAD for long, DLOAD for double and
			// ALOAD for objects.
			mv.visitVarInsn(argType.getOpcode(ILOAD), 1);
			mv.visitMethodInsn(INVOKESPECIAL, superName, m.getName(), desc, false);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, internalName, "changeData", "L" + CHANGE_DATA + ";");
			// The recorded name follows JavaBeans rules: setUserName records userName, while
			// setURL keeps URL.
			mv.visitLdcInsn(Introspector.decapitalize(m.getName().substring(3)));
			mv.visitMethodInsn(INVOKEVIRTUAL, CHANGE_DATA, "change", "(Ljava/lang/String;)V", false);
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}
}
