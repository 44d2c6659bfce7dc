// Stand-in for the Cosmic platform's TimeProp: a time field.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
