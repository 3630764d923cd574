package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the Cosmic platform's before-draw arguments: the entities, rule and page of a draw to come.
 */
public class BeforeDrawArgs extends DrawArgs {
}
