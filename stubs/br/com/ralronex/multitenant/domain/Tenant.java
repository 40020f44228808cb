// Stand-in for the multitenant library's tenant, which no registry serves.
package br.com.ralronex.multitenant.domain;

import lombok.Value;

@Value
public class Tenant {

  String id;
  boolean ativo;
}
