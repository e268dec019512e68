// Stand-in for the valvadex agent: its premain and weaver, run as -javaagent:<this jar>=<plug-in jar>.
package valvadex.agent;

import java.lang.instrument.*;
import java.security.ProtectionDomain;
import java.util.jar.*;

import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class Agent implements ClassFileTransformer, Opcodes {

	private JarFile plugin;

	public static void premain(String pluginJar, Instrumentation inst) throws Exception {
		Agent agent = new Agent();
		agent.plugin = new JarFile(pluginJar);
		// After the application's class path: OkHttp's own classes win
		inst.appendToSystemClassLoaderSearch(agent.plugin);
		inst.addTransformer(agent);
	}

	// A class of the plug-in marked @Weaving weaves the class of the same name.
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		JarEntry entry = plugin.getJarEntry(className + ".class");
		try {
			if (entry != null) {
				ClassNode weaving = new ClassNode();
				new ClassReader(plugin.getInputStream(entry)).accept(weaving, 0);
				if (weaving.invisibleAnnotations != null && weaving.invisibleAnnotations.stream()
						.anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
					return weave(weaving, bytes);
				}
			}
		} catch (Throwable t) {
			// The JVM swallows what a transformer throws.
			Logger.println("Weaver", 10, className + ": " + t);
		}
		return null;
	}

	// The weaving's methods replace the class's own, kept under another name for OriginMethod.call().
	private static byte[] weave(ClassNode weaving, byte[] bytes) {
		ClassNode target = new ClassNode();
		new ClassReader(bytes).accept(target, 0);
		for (MethodNode origin : target.methods.toArray(new MethodNode[0])) {
			for (MethodNode m : weaving.methods) {
				if (origin.name.equals(m.name) && origin.desc.equals(m.desc) && !m.name.startsWith("<")) {
					origin.name += "$origin";
					for (AbstractInsnNode insn : m.instructions.toArray()) {
						if (insn instanceof MethodInsnNode
								&& ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
							m.instructions.insertBefore(insn, callOrigin(target.name, origin));
							m.instructions.remove(insn);
						}
					}
					target.methods.add(m);
				}
			}
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		target.accept(writer);
		return writer.toByteArray();
	}

	private static InsnList callOrigin(String owner, MethodNode origin) {
		InsnList call = new InsnList();
		call.add(new VarInsnNode(ALOAD, 0));
		int slot = 1;
		for (Type arg : Type.getArgumentTypes(origin.desc)) {
			call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
			slot += arg.getSize();
		}
		call.add(new MethodInsnNode(INVOKESPECIAL, owner, origin.name, origin.desc, false));
		if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
			// null for void, which the weaving pops
			call.add(new InsnNode(ACONST_NULL));
		}
		return call;
	}
}
