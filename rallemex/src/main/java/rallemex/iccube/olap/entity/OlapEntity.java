package rallemex.iccube.olap.entity;

/**
 * What an MDX expression evaluates to.
 */
public interface OlapEntity {

    String getFriendlyTypeName();

}
