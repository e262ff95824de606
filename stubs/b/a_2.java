// Stand-in for protobuf Message.Builder (only named as a return type).
package b;

public interface a_2 {
}
