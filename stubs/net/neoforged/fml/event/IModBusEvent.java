// Host stand-in: FML's IModBusEvent (marker: events of this kind are posted on the mod bus).
package net.neoforged.fml.event;

public interface IModBusEvent {}
