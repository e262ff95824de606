// Stand-in for protobuf GeneratedMessageV3.Builder (only named as a parameter type).
package b;

public abstract class F1 {
}
