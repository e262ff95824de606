// Stand-in for protobuf MessageLite: the type a parser returns.
package b;

public interface c_2 {
}
