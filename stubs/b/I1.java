// Stand-in for protobuf GeneratedMessageV3.FieldAccessorTable.FieldAccessor.
package b;

public interface I1 {
    boolean a(U1 message);

    Object b_4(U1 message);

    Object c_4(F1 builder);

    boolean d(F1 builder);

    a_2 f();

    void g(F1 builder, Object value);

    a_2 i(F1 builder);

    void l(F1 builder, Object value);
}
